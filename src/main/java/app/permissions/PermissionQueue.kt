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
    var permissionList: List<Permission>? = null
    var requestCode: Int? = null

    /**
     * Returns next permission in the queue
     */
    fun next() = permissions.getOrNull(++index)
}
