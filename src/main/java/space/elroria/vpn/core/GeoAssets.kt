package space.elroria.vpn.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Распаковывает геобазы Xray из assets в каталог `dat` внутри filesDir.
 * Копирует заново, только если файла нет, он слишком мал или его размер
 * не совпадает с размером ассета.
 */
object GeoAssets {
    private const val TAG = "AuraCore"
    private val FILES = listOf("geoip.dat", "geosite.dat")

    /** Возвращает каталог с распакованными базами или "" если не вышло. */
    fun ensure(context: Context): String {
        val dir = File(context.filesDir, "dat")
        // If mkdirs fails, opening the output throws and that base counts as missing.
        if (!dir.exists()) dir.mkdirs()
        // One failed base makes ensure return "" even though the other file stays on disk.
        var ok = 0
        for (name in FILES) {
            val out = File(dir, name)
            try {
                // Сжатый ассет или его отсутствие в apk — проверим по размеру на диске.
                val expected = runCatching {
                    context.assets.openFd(name).use { it.length }
                }.getOrDefault(-1L)
                // A file of 1024 bytes or less is always recopied, even when its size matches the
                // asset.
                val fresh = out.exists() &&
                    (expected < 0 || out.length() == expected) && out.length() > 1024
                if (fresh) { ok++; continue }
                // FileOutputStream truncates, so a partial earlier copy is fully overwritten.
                context.assets.open(name).use { input ->
                    FileOutputStream(out).use { input.copyTo(it) }
                }
                ok++
                Log.i(TAG, "распакована база ${name} (${out.length() / 1024} КБ)")
            } catch (first: Exception) {
                // Повторная попытка копирования перед тем, как сдаться.
                try {
                    context.assets.open(name).use { input ->
                        FileOutputStream(out).use { input.copyTo(it) }
                    }
                    ok++
                    Log.i(TAG, "распакована база ${name} (${out.length() / 1024} КБ)")
                } catch (e: Exception) {
                    Log.w(TAG, "нет базы ${name} в сборке: ${e.message}")
                }
            }
        }
        // Успех только если ВСЕ базы на диске.
        return if (ok == FILES.size) dir.absolutePath else ""
    }
}
