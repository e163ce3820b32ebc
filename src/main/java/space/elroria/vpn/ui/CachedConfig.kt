package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.core.Cache

/**
 * Owner is nullable, so configs can be read without an owner.
 */
internal suspend fun cachedConfig(context: Application, owner: String?, tag: String): String =
    Cache.config(context, owner, tag)
