package com.galvivo.ui

import com.galvivo.Configuration

/** The SDK's string resources, looked up by name. */
object Resource {
    fun getString(name: String): String? {
        val ctx = Configuration.getContext()
        val id = ctx.resources.getIdentifier(name, "string", ctx.packageName)
        return if (id == 0) null else ctx.getString(id)
    }
}
