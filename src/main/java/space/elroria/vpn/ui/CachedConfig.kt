package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.core.Cache

/**
 * Owner is nullable: a null owner reads as no owner, whose cache is always empty.
 */
internal suspend fun cachedConfig(context: Application, owner: String?, tag: String): String? =
    Cache.config(context, owner.orEmpty(), tag)
