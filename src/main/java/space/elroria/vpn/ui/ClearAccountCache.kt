package space.elroria.vpn.ui

import android.app.Application

import space.elroria.vpn.core.Cache

/** Clears the on-device cache. */
internal suspend fun clearAccountCache(context: Application): Boolean = Cache.clear(context)
