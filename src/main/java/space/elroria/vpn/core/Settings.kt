/*
 * Persists an autoconnect on/off flag in the preferences DataStore that Store owns, so it shares
 * one file with Store's keys.
 */
package space.elroria.vpn.core

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

object Settings {
    private val AUTOCONNECT = booleanPreferencesKey("autoconnect")

    /**
     * Reads one snapshot of the stored preferences, and a flag that was never written counts as
     * off.
     */
    suspend fun autoconnect(context: Context): Boolean =
        Store.raw(context).data.first()[AUTOCONNECT] ?: false

    suspend fun setAutoconnect(context: Context, value: Boolean) {
        Store.raw(context).edit { it[AUTOCONNECT] = value }
    }
}
