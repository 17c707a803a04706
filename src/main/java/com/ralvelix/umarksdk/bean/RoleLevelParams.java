/*
 * Adds nothing to RoleInfo. roleLevel takes this type.
 */
package com.ralvelix.umarksdk.bean;

public class RoleLevelParams extends RoleInfo {
}
