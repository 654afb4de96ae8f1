package com.galvivo.configuration

import android.content.Context
import android.content.res.XmlResourceParser
import com.galvivo.Configuration
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration.ZoneType

/**
 * The game's platform settings, read from the config file shipped with the game
 * (`res/xml/hive_config.xml`), plus what the server assigns at run time (the country).
 */
object ConfigurationImpl {
    private var parsed = false
    private var appIdValue = ""
    private var languageValue: String? = null
    private val providers = ArrayList<String>()

    var zone: ZoneType = ZoneType.SANDBOX
        private set
    /** Set once the game gives the zone; the config file's zone then no longer applies. */
    private var zoneGiven = false
    var authV1Agreement = false
    var exitEventEnabled = false
    var hivePermissionViewOn = false
        private set

    /** The country the platform server assigned to this device (from the agreement answer). */
    var hiveCountry: String? = null

    /** Kept in the core configuration, where the sign-in intro and device management read it. */
    var ageGateU13: Boolean
        get() = com.prilerex.hivecore.Configuration.ageGateU13
        set(value) { com.prilerex.hivecore.Configuration.ageGateU13 = value }

    @get:JvmName("appIdProp")
    val appId: String get() { ensureParsed(); return appIdValue }
    fun getAppId(): String = appId

    @get:JvmName("hiveLanguageProp")
    val hiveLanguage: String
        get() { ensureParsed(); return languageValue ?: Android.language }
    fun getHiveLanguage(): String = hiveLanguage

    fun getProvidersFromHiveConfig(): ArrayList<String> { ensureParsed(); return ArrayList(providers) }

    fun setZone(zone: ZoneType) { this.zone = zone; zoneGiven = true }

    fun setHivePermissionViewOn(isOn: Boolean) { hivePermissionViewOn = isOn }

    /** Copies the values an SDK v1 install saved in its own store into [Property], once. */
    fun migrateSdkv1PropData() {
        val legacy = Configuration.getContext().getSharedPreferences("hive_v1_property", Context.MODE_PRIVATE)
        if (legacy.all.isEmpty()) return
        legacy.all.forEach { (k, v) -> if (v is String && Property.INSTANCE.getValue(k) == null) Property.INSTANCE.setValue(k, v) }
        Property.INSTANCE.writeProperties()
        legacy.edit().clear().commit()
    }

    private fun ensureParsed() { if (!parsed) parseXmlConfigurationFile() }

    /** Reads `res/xml/hive_config.xml`; false when the file is missing or has no app id. */
    fun parseXmlConfigurationFile(): Boolean {
        val ctx = Configuration.getContext()
        val id = ctx.resources.getIdentifier("hive_config", "xml", ctx.packageName)
        if (id == 0) return false
        return try {
            providers.clear()
            ctx.resources.getXml(id).use { p ->
                while (p.next() != XmlResourceParser.END_DOCUMENT) {
                    if (p.eventType != XmlResourceParser.START_TAG) continue
                    when (p.name) {
                        "hive" -> {
                            appIdValue = p.getAttributeValue(null, "appId") ?: ""
                            languageValue = p.getAttributeValue(null, "language")
                            if (!zoneGiven) zone = if (p.getAttributeValue(null, "zone") == "real") ZoneType.REAL else ZoneType.SANDBOX
                            authV1Agreement = p.getAttributeBooleanValue(null, "authV1Agreement", false)
                            exitEventEnabled = p.getAttributeBooleanValue(null, "exitEventEnabled", false)
                            hivePermissionViewOn = p.getAttributeBooleanValue(null, "permissionView", false)
                        }
                        "provider" -> p.getAttributeValue(null, "name")?.let { providers.add(it) }
                    }
                }
            }
            parsed = true
            appIdValue.isNotBlank()
        } catch (e: Exception) {
            false
        }
    }
}
