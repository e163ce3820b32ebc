package space.elroria.vpn.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import space.elroria.vpn.api.Api

/**
 * Стабильный идентификатор устройства и его описание.
 */
object Device {

    /**
     * When ANDROID_ID is missing, every such device hashes the same fallback string and so gets
     * the same id.
     */
    fun info(context: Context): Api.DeviceInfo {
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown-device"

        // Хэш, а не сырой ANDROID_ID: идентификатор стабильный, но
        // обратно в ANDROID_ID не превращается.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("auravpn:$androidId".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)

        val name = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }

        // The id keeps 32 of the 64 hex digits, i.e. 128 bits. The name is cut to 64 characters
        // before non-ASCII is dropped, so it may end up shorter.
        return Api.DeviceInfo(
            hash,
            name.take(64).ascii(),
            "Android ${Build.VERSION.RELEASE}",
        )
    }

    /**
     * Оставляет только печатные ASCII-символы; если ничего не осталось —
     * возвращает "Android".
     */
    private fun String.ascii(): String =
        filter { it.code in 0x20..0x7e }.ifBlank { "Android" }
}
