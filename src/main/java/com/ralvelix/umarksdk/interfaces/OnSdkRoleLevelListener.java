/*
 * Role-report result callback for the level report; adds no methods.
 */
package com.ralvelix.umarksdk.interfaces;

public interface OnSdkRoleLevelListener extends OnSdkRoleListener {
}
