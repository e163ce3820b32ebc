package space.elroria.vpn

import android.app.Application

/**
 * Application subclass with no overrides; it adds no startup behaviour.
 */
class AuraApp : Application()
