package space.elroria.vpn.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Top-level delegate gives one DataStore per process for the "aura" file; DataStore requires a
 * single instance per file.
 */
val Context.dataStore by preferencesDataStore(name = "aura")

object Store {
    private val TOKEN = stringPreferencesKey("token")
    private val SERVER = stringPreferencesKey("server")
    private val GUEST_SUB = stringPreferencesKey("guest_sub")
    // Stored as "id|timestampMs"
    private val PENDING_PAY = stringPreferencesKey("pending_pay")
    private val SKIP_AUTOCONNECT = booleanPreferencesKey("skip_autoconnect")

    fun raw(context: Context): DataStore<Preferences> = context.dataStore

    // A missing token reads as an empty string, never null.
    suspend fun token(context: Context): String =
        context.dataStore.data.first()[TOKEN].orEmpty()

    suspend fun setToken(context: Context, value: String) {
        context.dataStore.edit { it[TOKEN] = value }
    }

    /** The selected server tag. */
    suspend fun server(context: Context): String =
        context.dataStore.data.first()[SERVER].orEmpty()

    suspend fun setServer(context: Context, tag: String) {
        context.dataStore.edit { it[SERVER] = tag }
    }

    /** The guest subscription link. */
    suspend fun guestSub(context: Context): String =
        context.dataStore.data.first()[GUEST_SUB].orEmpty()

    suspend fun setGuestSub(context: Context, link: String) {
        context.dataStore.edit { it[GUEST_SUB] = link }
    }

    /** One-shot mark: true once when this start is to skip autoconnect; reading clears it. */
    suspend fun skipAutoconnectOnce(context: Context): Boolean {
        var skip = false
        context.dataStore.edit {
            skip = it[SKIP_AUTOCONNECT] == true
            it.remove(SKIP_AUTOCONNECT)
        }
        return skip
    }

    /** Drops what belonged to the previous account or guest link: the selected server and the skip mark. */
    suspend fun reset(context: Context) {
        context.dataStore.edit {
            it.remove(SERVER)
            it.remove(SKIP_AUTOCONNECT)
        }
    }

    /** The pending payment as (id, timestampMs), or null if none is stored. */
    suspend fun pendingPayment(context: Context): Pair<String, Long>? {
        val raw = context.dataStore.data.first()[PENDING_PAY].orEmpty()
        // Example: "p1|5000" gives ("p1", 5000).
        val id = raw.substringBefore('|')
        // With no '|' or a non-numeric tail the result is null, so an empty or malformed value
        // counts as no payment.
        val at = raw.substringAfter('|', "").toLongOrNull() ?: return null
        return if (id.isEmpty()) null else id to at
    }

    suspend fun setPendingPayment(context: Context, id: String?, at: Long = System.currentTimeMillis()) {
        context.dataStore.edit {
            // A null or empty id removes the entry instead of storing "|at".
            if (!id.isNullOrEmpty()) it[PENDING_PAY] = "$id|$at" else it.remove(PENDING_PAY)
        }
    }
}
