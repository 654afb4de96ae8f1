package com.galvivo

/** The permission notice: which permissions the game uses and why. */
object Permission {
    class PermissionViewData(val contents: String, val permissions: List<String>) {
        override fun toString() = "PermissionViewData(contents=$contents, permissions=$permissions)"
    }

    /** Auth v1 answers through [onResult], Auth v4 through [onPermissionViewData]. */
    interface PermissionViewDataListener {
        fun onResult(result: ResultAPI, resultData: PermissionViewData) {}
        fun onPermissionViewData(data: PermissionViewData) {}
    }
}
