package space.elroria.vpn.core

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Server
import space.elroria.vpn.api.User

/**
 * Кэш для офлайн-работы в filesDir: серверы с конфигами (bundle.json) и профиль пользователя (me.json).
 * Каждая запись помечена владельцем — аккаунтом или гостем; для другого владельца чужой кэш просто пуст.
 */
object Cache {
    /**
     * The defaults let partial JSON decode. A missing owner decodes as "", which never equals a
     * non-empty owner, so load treats such a file as absent.
     */
    @Serializable
    data class Bundle(
        val owner: String = "",
        val savedAt: Long = 0,
        val servers: List<Server> = emptyList(),
        val configs: Map<String, JsonElement> = emptyMap(),
        val active: Boolean = true,
        val refreshHours: Int = 3,
    )

    @Serializable
    private data class SavedUser(val owner: String = "", val savedAt: Long = 0, val user: User? = null)

    private const val BUNDLE_FILE = "bundle.json"
    private const val USER_FILE = "me.json"
    private val lock = Any()

    /** Владелец кэша: для аккаунта — «a:» и sub из токена, для гостя — «g:» и его sub, иначе пустая строка. */
    fun owner(token: String, guestSub: String): String = when {
        token.isNotEmpty() -> {
            // Any failure, such as no dot, bad Base64, a non-object payload or a missing sub,
            // yields "?", so all such tokens share the owner "a:?".
            val uuid = runCatching {
                val payload = token.split('.')[1]
                val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                val claims = Api.json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as JsonObject
                (claims["sub"] as? JsonPrimitive)?.content
            }.getOrNull() ?: "?"
            "a:$uuid"
        }
        guestSub.isNotEmpty() -> "g:$guestSub"
        else -> ""
    }

    private fun read(context: Context, name: String): String? = synchronized(lock) {
        runCatching { File(context.filesDir, name).takeIf { it.exists() }?.readText() }.getOrNull()
    }

    // tmp + rename: файл, оборванный посреди записи, не подменяет собой прежний кэш
    private fun write(context: Context, name: String, text: String): Result<Unit> = synchronized(lock) {
        runCatching {
            val tmp = File(context.filesDir, "$name.tmp")
            tmp.writeText(text)
            // A failed rename throws nothing: the old file stays, the tmp file is removed, and the
            // Result is still a success.
            if (!tmp.renameTo(File(context.filesDir, name))) tmp.delete()
        }
    }

    fun load(context: Context, owner: String): Bundle? {
        if (owner.isEmpty()) return null
        val bundle = read(context, BUNDLE_FILE)?.let { runCatching { Api.json.decodeFromString<Bundle>(it) }.getOrNull() }
        // чужой bundle — как пустой
        return bundle?.takeIf { it.owner == owner }
    }

    /**
     * Перезаписывает bundle: конфиги серверов, которых больше нет в списке, отбрасываются, новые добавляются.
     * При active = false конфиги не кэшируются вовсе. refreshHours ограничивается диапазоном 1..48.
     * @return сохранённый bundle или null при пустом владельце
     */
    fun save(
        context: Context,
        owner: String,
        servers: List<Server>,
        configs: Map<String, JsonElement>,
        active: Boolean,
        refreshHours: Int,
    ): Bundle? {
        if (owner.isEmpty()) return null
        val bundle = Bundle(
            owner = owner,
            savedAt = System.currentTimeMillis(),
            servers = servers,
            configs = if (active) {
                // Old configs are kept only for tags still in the list, and new configs override
                // them on the same tag. For example, old {a, b}, servers [a, c] and new {c} give
                // {a, c}.
                val live = servers.map { it.tag }.toSet()
                (load(context, owner)?.configs.orEmpty().filterKeys { it in live }) + configs
            } else {
                emptyMap()
            },
            active = active,
            refreshHours = refreshHours.coerceIn(1, 48),
        )
        // The write result is ignored, so the returned bundle may not be on disk.
        write(context, BUNDLE_FILE, Api.json.encodeToString(bundle))
        return bundle
    }

    /**
     * The config JSON is returned as text, or null if there is no bundle or the tag is unknown.
     */
    fun config(context: Context, owner: String, tag: String): String? = load(context, owner)?.configs?.get(tag)?.toString()

    /** Дописывает конфиг сервера в кэш владельца, если кэш есть и кэширование конфигов разрешено. */
    fun remember(context: Context, owner: String, tag: String, config: JsonElement) {
        // This returns for an empty owner or another owner's bundle, so nothing is written then.
        val bundle = load(context, owner) ?: return
        if (!bundle.active) return // при active = false конфиги не кэшируются
        // A config with the same tag replaces the cached one.
        write(context, BUNDLE_FILE, Api.json.encodeToString(bundle.copy(configs = bundle.configs + (tag to config))))
    }

    fun loadUser(context: Context, owner: String): User? {
        if (owner.isEmpty()) return null
        val saved = read(context, USER_FILE)?.let { runCatching { Api.json.decodeFromString<SavedUser>(it) }.getOrNull() }
        return saved?.takeIf { it.owner == owner }?.user
    }

    fun saveUser(context: Context, owner: String, user: User) {
        if (owner.isEmpty()) return
        write(context, USER_FILE, Api.json.encodeToString(SavedUser(owner, System.currentTimeMillis(), user)))
    }

    /** Удаляет оба файла кэша; возвращает результат удаления me.json. */
    fun clear(context: Context): Boolean = synchronized(lock) {
        File(context.filesDir, BUNDLE_FILE).delete()
        File(context.filesDir, USER_FILE).delete()
    }
}
