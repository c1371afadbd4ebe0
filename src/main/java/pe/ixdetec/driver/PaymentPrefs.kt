/*
 * Keeps the accepted payment method names in a private shared-preferences file and mirrors them in
 * a state flow for observers. set writes the file and then the flow, and isAccepted reads from the
 * flow.
 */
package pe.ixdetec.driver

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The payment methods the driver accepts, persisted in shared preferences. Cash is always
 * accepted and can't be switched off.
 */
class PaymentPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("driver_payments", Context.MODE_PRIVATE)
    private val _accepted = MutableStateFlow(prefs.getStringSet(KEY, emptySet())!!.toSet())
    val accepted: StateFlow<Set<String>> = _accepted

    /**
     * Cash is never stored, so it answers true even though accepted never contains it.
     */
    fun isAccepted(method: String): Boolean = method == "cash" || method in _accepted.value

    fun set(method: String, on: Boolean) {
        // Adding a method already present, or removing one that is absent, gives an equal set, so
        // the state flow emits nothing.
        val next = if (on) _accepted.value + method else _accepted.value - method
        prefs.edit().putStringSet(KEY, next).apply()
        _accepted.value = next
    }

    private companion object { const val KEY = "accepted" }
}
