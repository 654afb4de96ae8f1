package com.galvivo.social

/** Data added to every request of the platform's social graph (e.g. the member session). */
object HiveGraph {
    val defaultData = HashMap<String, String>()

    fun addDefaultData(key: String, value: String) { defaultData[key] = value }
}
