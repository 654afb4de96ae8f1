package com.galvivo.ui

import android.net.Uri

/** A link a web page opened, split into its scheme, host and (decoded) query parameters. */
class Scheme(val url: String) {
    private val uri = Uri.parse(url)
    val scheme: String? = uri.scheme
    val host: String? = uri.host
    val parameter: Map<String, Any?> =
        if (uri.isHierarchical) uri.queryParameterNames.associateWith { uri.getQueryParameter(it) } else emptyMap()

    override fun toString() = "Scheme(scheme=$scheme, host=$host, parameter=$parameter)"
}
