/*
 * Adds nothing to RoleInfo. roleLogin takes this type.
 */
package com.ralvelix.umarksdk.bean;

public class RoleLoginParams extends RoleInfo {
}
