/*
 * Checks how RemoteRepository reads stored pairings. Keys from an older single-device layout are
 * lifted into one entry, and only once. In the paired_v2 JSON list, an entry whose credentials
 * don't parse is dropped while the rest still load. Data is written straight into the app's
 * DataStore and read back through new repository instances.
 */
package com.ixrolix.atvremote

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.companion.HapCredentials
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.data.dataStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Fixed credentials with distinct byte arrays, so a round trip through serialize can be
     * compared.
     */
    private val creds = HapCredentials(ByteArray(32) { 1 }, ByteArray(32) { 2 }, "atv".toByteArray(), "me".toByteArray())

    @Test fun legacyPairingMigratesOnceAndAMalformedEntryIsSkipped() = runBlocking {
        app.dataStore.edit {
            // The legacy layout keys the credential, name and port by host, and last_host names
            // which host to lift.
            it[stringPreferencesKey("last_host")] = "tv.local"
            it[stringPreferencesKey("cred_tv.local")] = creds.serialize()
            it[stringPreferencesKey("name_tv.local")] = "Den"
            it[stringPreferencesKey("port_tv.local")] = "49160"
        }
        // Both the id and the name come from the stored name, and the port string 49160 is parsed
        // to an Int.
        val migrated = RemoteRepository(app).pairedDevices().single()
        assertEquals(listOf("Den", "Den", "tv.local", 49160, creds),
            listOf(migrated.id, migrated.name, migrated.host, migrated.port, migrated.credentials))
        // Removes the migrated entry by its id.
        RemoteRepository(app).forget("Den")
        // The legacy keys stay, but a new repository does not lift them again.
        assertEquals(emptyList<Any>(), RemoteRepository(app).pairedDevices())

        // Builds one paired_v2 entry holding only id, host, port and credentials.
        fun entry(id: String, cred: String) = JSONObject().put("id", id).put("host", "h").put("port", 1).put("credentials", cred)
        app.dataStore.edit {
            it[stringPreferencesKey("paired_v2")] =
                JSONArray().put(entry("bad", "not credentials")).put(entry("good", creds.serialize())).toString()
        }
        // The bad entry is skipped without failing the whole list.
        assertEquals(listOf("good"), RemoteRepository(app).pairedDevices().map { it.id })
    }
}
