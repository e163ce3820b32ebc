package space.elroria.vpn.ui.screens

import androidx.compose.runtime.MutableState
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Pricing

// Недоступность сервера показываем заглушкой, остальные ошибки уходят в run.
internal fun loadPricing(run: (suspend () -> Unit) -> Unit, pricing: MutableState<Pricing?>, failed: MutableState<Boolean>) {
    run {
        // A successful load clears the failure flag, so a retry from the placeholder replaces it
        // with the list.
        try { pricing.value = Api.pricing(); failed.value = false }
        catch (error: Exception) {
            failed.value = true
            // Any failure marks failed. Only server-down errors are swallowed here; others are
            // rethrown so run reports them. A previously loaded catalog is kept, so the
            // unavailable placeholder shows only when nothing was ever loaded.
            if (!Api.isServerDown(error)) throw error
        }
    }
}
