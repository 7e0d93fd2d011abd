/*
 * Keeps a JSON-encoded list of paired devices and a set of typed settings in the app's DataStore.
 * Device methods are read-modify-write: each one loads the whole list through readList, changes
 * it, and rewrites it through writeList. The public reads run migrateIfNeeded first, so older
 * single-device keys are folded into the list before anything is read. The last-used id is stored
 * in a separate key and is kept in step by save, setLastUsed and forget.
 */
package com.ixrolix.atvremote.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.ixrolix.atvremote.companion.CompanionClient
import com.ixrolix.atvremote.companion.HapCredentials

import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists paired Apple TVs (name, model, host/port and pair-verify
 * credentials) in DataStore, together with the app's settings.
 * The set is serialised as one JSON string under [PAIRED]; [LAST_ID] names the
 * most recently saved or used device.
 */
class RemoteRepository(private val context: Context) {

    /** All saved devices, one-time migrating a pre-multi-device pairing if present. */
    suspend fun pairedDevices(): List<PairedDevice> {
        // The migration has to run before the read, or a device paired under the old keys would
        // look unpaired on first launch.
        migrateIfNeeded()
        return readList()
    }

    /** The last used device, else the first saved one, or null if nothing is paired. */
    suspend fun lastDevice(): PairedDevice? {
        migrateIfNeeded()
        // When no last id is stored, the lookup compares each id with null, finds no match, and
        // falls through to the first saved device.
        val prefs = context.dataStore.data.first()
        val all = readList()
        return all.firstOrNull { it.id == prefs[LAST_ID] } ?: all.firstOrNull()
    }

    suspend fun save(device: PairedDevice) {
        // Any entry with the same id is dropped and the new one is appended, so saving again
        // replaces the device and moves it to the end of the list.
        val all = readList().filterNot { it.id == device.id } + device
        writeList(all)
        // The list and the last-used id are written in two separate edits, and the list is written
        // first.
        context.dataStore.edit { it[LAST_ID] = device.id }
    }

    suspend fun setLastUsed(id: String) {
        context.dataStore.edit { it[LAST_ID] = id }
    }

    suspend fun updateEndpoint(id: String, host: String, port: Int) {
        // An id that is not in the list leaves every entry unchanged, but the list is still
        // rewritten.
        writeList(readList().map { if (it.id == id) it.copy(host = host, port = port) else it })
    }

    suspend fun forget(id: String) {
        writeList(readList().filterNot { it.id == id })
        // The last id is cleared only if it named the forgotten device, so lastDevice then falls
        // back to the first remaining device.
        context.dataStore.edit { if (it[LAST_ID] == id) it.remove(LAST_ID) }
    }

    suspend fun dpadMode(): Boolean = context.dataStore.data.first()[DPAD_MODE] ?: false

    suspend fun setDpadMode(enabled: Boolean) {
        context.dataStore.edit { it[DPAD_MODE] = enabled }
    }

    suspend fun kbNotifications(): Boolean = context.dataStore.data.first()[KB_NOTIFS] ?: false

    suspend fun setKbNotifications(enabled: Boolean) {
        context.dataStore.edit { it[KB_NOTIFS] = enabled }
    }

    /** Whether the Quick Settings tile prompt has already been shown. */
    suspend fun tilePrompted(): Boolean = context.dataStore.data.first()[TILE_PROMPTED] ?: false

    suspend fun setTilePrompted() {
        context.dataStore.edit { it[TILE_PROMPTED] = true }
    }

    /** User-pinned app IDs; empty if none are stored. */
    suspend fun favoriteApps(): Set<String> = context.dataStore.data.first()[FAV_APPS] ?: emptySet()

    suspend fun setFavoriteApps(favorites: Set<String>) {
        context.dataStore.edit { it[FAV_APPS] = favorites }
    }

    /**
     * The default of 1f applies until a value is stored.
     */
    suspend fun sensitivity(): Float = context.dataStore.data.first()[SENSITIVITY] ?: 1f

    suspend fun setSensitivity(value: Float) {
        context.dataStore.edit { it[SENSITIVITY] = value }
    }

    suspend fun haptics(): Boolean = context.dataStore.data.first()[HAPTICS] ?: true

    suspend fun setHaptics(enabled: Boolean) {
        context.dataStore.edit { it[HAPTICS] = enabled }
    }

    suspend fun keepAwake(): Boolean = context.dataStore.data.first()[KEEP_AWAKE] ?: false

    suspend fun setKeepAwake(enabled: Boolean) {
        context.dataStore.edit { it[KEEP_AWAKE] = enabled }
    }

    /** HAP pair-verify credentials for an AirPlay receiver, keyed by [deviceId]. */
    suspend fun airplayCredentials(deviceId: String): HapCredentials? =
        context.dataStore.data.first()[airplayKey(deviceId)]
            ?.let { runCatching { HapCredentials.parse(it) }.getOrNull() }

    suspend fun saveAirplayCredentials(deviceId: String, credentials: HapCredentials) {
        context.dataStore.edit { it[airplayKey(deviceId)] = credentials.serialize() }
    }

    suspend fun forgetAirplay(deviceId: String) {
        context.dataStore.edit { it.remove(airplayKey(deviceId)) }
    }

    /**
     * Each device's AirPlay credentials sit under their own key, so they survive changes to the
     * paired list and forget does not remove them.
     */
    private fun airplayKey(deviceId: String) = stringPreferencesKey("airplay_cred_$deviceId")

    private suspend fun readList(): List<PairedDevice> {
        val raw = context.dataStore.data.first()[PAIRED] ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // A device whose credentials are missing or do not parse is skipped on its own,
                // and the rest of the list still loads.
                val cred = runCatching { HapCredentials.parse(o.getString("credentials")) }.getOrNull()
                    ?: return@mapNotNull null
                PairedDevice(
                    id = o.getString("id"),
                    name = o.optString("name", "Apple TV"),
                    model = o.optString("model", "Apple TV"),
                    host = o.optString("host", ""),
                    port = o.optInt("port", CompanionClient.DEFAULT_PORT),
                    credentials = cred,
                )
            }
        }.getOrDefault(emptyList())
    }

    private suspend fun writeList(list: List<PairedDevice>) {
        val arr = JSONArray().also { a ->
            list.forEach {
                a.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("model", it.model)
                        .put("host", it.host)
                        .put("port", it.port)
                        .put("credentials", it.credentials.serialize()),
                )
            }
        }
        // The whole array replaces the stored string, so the list passed in becomes the complete
        // set.
        context.dataStore.edit { it[PAIRED] = arr.toString() }
    }

    /** One-time migration: lift the single pre-multi-device pairing into the set. */
    private suspend fun migrateIfNeeded() {
        val prefs = context.dataStore.data.first()
        // The flag stops the legacy keys from being read again after the first pass.
        if (prefs[MIGRATED] == true) return
        val host = prefs[stringPreferencesKey("last_host")]
        // Migration happens only when an old host exists and no list has been stored yet, so it
        // cannot overwrite current pairings.
        if (host != null && prefs[PAIRED] == null) {
            val cred = prefs[stringPreferencesKey("cred_$host")]
                ?.let { runCatching { HapCredentials.parse(it) }.getOrNull() }
            if (cred != null) {
                val name = prefs[stringPreferencesKey("name_$host")] ?: "Apple TV"
                // A port that is missing or not numeric falls back to the client's default port.
                val port = prefs[stringPreferencesKey("port_$host")]?.toIntOrNull() ?: CompanionClient.DEFAULT_PORT
                // save also sets this device as the last one used.
                save(PairedDevice(name, name, "Apple TV", host, port, cred))
            }
        }
        // The flag is set even when nothing was migrated, so the check runs once per install.
        context.dataStore.edit { it[MIGRATED] = true }
    }

    companion object {
        /**
         * These key names are the stored identifiers, so renaming one makes its saved value
         * unreachable.
         */
        private val PAIRED = stringPreferencesKey("paired_v2")
        private val LAST_ID = stringPreferencesKey("last_id")
        private val MIGRATED = booleanPreferencesKey("migrated_v2")
        private val DPAD_MODE = booleanPreferencesKey("dpad_mode")
        private val KB_NOTIFS = booleanPreferencesKey("kb_notifs")
        private val TILE_PROMPTED = booleanPreferencesKey("tile_prompted")
        private val FAV_APPS = stringSetPreferencesKey("fav_apps")
        private val SENSITIVITY = androidx.datastore.preferences.core.floatPreferencesKey("sensitivity")
        private val HAPTICS = booleanPreferencesKey("haptics")
        private val KEEP_AWAKE = booleanPreferencesKey("keep_awake")
    }
}
