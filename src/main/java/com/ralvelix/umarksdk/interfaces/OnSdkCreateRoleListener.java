/*
 * Adds nothing to OnSdkRoleListener. createRole takes this type.
 */
package com.ralvelix.umarksdk.interfaces;

public interface OnSdkCreateRoleListener extends OnSdkRoleListener {
}
