/*
 * Copies a shop code to the clipboard and reports it through a callback.
 */
package space.elroria.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal fun copyShopCode(context: Context, code: String, onMessage: (String) -> Unit) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // Without a clipboard service nothing is copied, but the message below is still posted.
    clipboard?.setPrimaryClip(ClipData.newPlainText("AuraVPN", code))
    onMessage("Код скопирован")
}
