package space.elroria.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Автозапуск VPN при включении телефона (BOOT_COMPLETED / QUICKBOOT_POWERON).
 *
 * Запускаем ТОЛЬКО если:
 *  1) пользователь включил настройку autoconnect;
 *  2) есть токен подписки или гостевая подписка;
 *  3) VPN уже "разрешён" в системе (prepare() == null) — иначе поднять
 *     разрешение без UI невозможно.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) return

        val app = context.applicationContext
        // goAsync keeps the broadcast alive past onReceive so the IO coroutine can finish; finally
        // releases it on every path, including the early returns.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!Settings.autoconnect(app)) return@launch
                if (Store.token(app).isEmpty() && Store.guestSub(app).isEmpty()) return@launch
                // A non-null intent means the user must still approve VPN in a dialog, which
                // cannot be shown at boot, so startup is skipped.
                if (VpnService.prepare(app) != null) {
                    Log.i("AuraCore", "автозапуск пропущен: нет разрешения на VPN")
                    return@launch
                }
                app.startForegroundService(
                    Intent(app, AuraVpnService::class.java)
                        .setAction(AuraVpnService.ACTION_CONNECT)
                )
            } catch (e: Exception) {
                Log.w("AuraCore", "автозапуск не удался: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }
}
