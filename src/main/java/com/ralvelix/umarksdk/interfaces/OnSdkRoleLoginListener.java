/*
 * Role-report result callback for the login report; adds no methods.
 */
package com.ralvelix.umarksdk.interfaces;

public interface OnSdkRoleLoginListener extends OnSdkRoleListener {
}
