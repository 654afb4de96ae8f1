package com.galvivo.base

import android.app.Activity
import android.os.Build

/** Tells whether the game runs on an emulator, from the build facts the emulators leave. */
class EmulatorDetector(private val activity: Activity?) {
    class Emulator(val emulatorName: String, val cause: String)

    /** The emulator found, or null on a real device. */
    fun checkEmulator(): Emulator? {
        val facts = mapOf("FINGERPRINT" to Build.FINGERPRINT, "MODEL" to Build.MODEL, "PRODUCT" to Build.PRODUCT,
            "HARDWARE" to Build.HARDWARE, "MANUFACTURER" to Build.MANUFACTURER)
        for ((name, marks) in KNOWN) {
            val hits = facts.filter { (_, v) -> v != null && marks.any { v.contains(it, ignoreCase = true) } }
            if (hits.isNotEmpty()) return Emulator(name, hits.entries.joinToString(",") { "${it.key}=${it.value}" })
        }
        return null
    }

    private companion object {
        val KNOWN = linkedMapOf(
            "Genymotion" to listOf("genymotion", "vbox86"),
            "BlueStacks" to listOf("bluestacks"),
            "Nox" to listOf("nox"),
            "AndroidEmulator" to listOf("generic_x86", "sdk_gphone", "goldfish", "ranchu", "emulator"),
        )
    }
}
