package app.permissions

import app.permission.Permission

/**
 * Data structure used to get a sequence of permissions to be requested
 */
class PermissionQueue(vararg val permissions: Permission) {
    /**
     * Starting at -1 makes the first next() return permissions[0]. Past the end, next() returns
     * null.
     */
    private var index = -1

    /**
     * The rest of the group of a permission just granted, asked for one at a time before the
     * queue moves on; null when no group is pending.
     */
    var sameGroupPermissionList: MutableList<Permission>? = null

    /**
     * The request code of the permission whose group is pending.
     */
    var requestCode: Int? = null

    /**
     * Returns next permission in the queue
     */
    fun next() = permissions.getOrNull(++index)

    /**
     * Keeps the other permissions of the granted permission's group and its request code, when
     * any are left to ask for. Returns whether any are.
     */
    fun initSameGroupPermissionList(permission: Permission): Boolean {
        val rest = PermissionGroup.fromPermission(permission).permissions().filter { it != permission }
        if (rest.isEmpty()) return false
        sameGroupPermissionList = rest.toMutableList()
        requestCode = permission.requestCode
        return true
    }

    /**
     * Takes the next permission of the pending group.
     */
    fun getNextSameGroupPermission(): Permission? = sameGroupPermissionList?.removeFirstOrNull()

    fun clearSameGroupPermissions() {
        sameGroupPermissionList = null
    }
}
