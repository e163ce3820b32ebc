/*
 * Clears the whole Cache store through the view model's Application.
 */
package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.core.Cache

internal suspend fun AppViewModel.clearGuestCache() = Cache.clear(getApplication<Application>())
