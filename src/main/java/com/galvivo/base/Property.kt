package com.galvivo.base

import android.content.Context
import com.galvivo.Configuration

/**
 * The platform's persistent key/value store. Values live in memory; [writeProperties] saves them,
 * and a fresh process reads the saved values back on first use.
 */
class Property private constructor() {
    private var values: HashMap<String, String>? = null

    private fun prefs() = Configuration.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @Synchronized
    private fun map(): HashMap<String, String> = values ?: HashMap<String, String>().also { m ->
        prefs().all.forEach { (k, v) -> if (v is String) m[k] = v }
        values = m
    }

    @Synchronized fun getValue(key: String): String? = map()[key]
    @Synchronized fun getValue(key: String, default: String): String = map()[key] ?: default

    /** A null value removes the key. */
    @Synchronized
    fun setValue(key: String, value: String?) {
        if (value == null) map().remove(key) else map()[key] = value
    }

    @Synchronized fun removeValue(key: String) { map().remove(key) }

    @Synchronized
    fun writeProperties() {
        val m = map()
        prefs().edit().clear().apply { m.forEach { (k, v) -> putString(k, v) } }.commit()
    }

    /** Forgets the values held in memory, so the next read loads the saved ones (a process restart). */
    @Synchronized internal fun reload() { values = null }

    companion object {
        private const val FILE = "hive_property"
        @JvmField val INSTANCE = Property()
    }
}
