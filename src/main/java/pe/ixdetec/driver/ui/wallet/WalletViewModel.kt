/*
 * Holds the driver's wallet screen state in one flow, loads it once on construction, and lets load
 * refresh it. recharge marks the state as sending and clears old notices, then posts a multipart
 * request with the optional proof image and the text fields. Either outcome clears sending.
 * Success replaces the wallet with the server's reply and bumps sentCount, while failure stores
 * only the server's message, in info beside the send button (error is the wallet's own loading).
 */
package pe.ixdetec.driver.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.util.ImageCompressor
import pe.ixdetec.driver.DriverContainer

/** Lee el saldo y reporta recargas. */
class WalletViewModel(private val c: DriverContainer) : ViewModel() {
    private val _state = MutableStateFlow(WalletState())
    val state: StateFlow<WalletState> = _state

    init { load() }

    /**
     * Returns the Job so callers can wait for or cancel the refresh; on failure the previous
     * wallet stays and only error is set.
     */
    fun load(): Job = viewModelScope.launch {
        apiCall { c.api.driverWallet() }
            .onSuccess { w -> _state.update { it.copy(wallet = w, error = null) } }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    /** Sube el comprobante comprimido, si lo hay, junto con el monto, método y código de operación. */
    fun recharge(context: Context, amount: Double, method: String, operationCode: String, proof: Uri?) {
        // Runs before the coroutine starts, so the sending flag shows at once and stale error or
        // info from an earlier attempt is cleared.
        _state.update { it.copy(sending = true, error = null, info = null) }
        viewModelScope.launch {
            // A null Uri yields a null part, so the request is sent without an image.
            val part = proof?.let { ImageCompressor.toJpeg(context, it) }?.let { bytes ->
                MultipartBody.Part.createFormData(
                    "proof", "recarga.jpg", bytes.toRequestBody("image/jpeg".toMediaType())
                )
            }
            val text = "text/plain".toMediaType()
            apiCall {
                // Locale.US forces a dot separator with two decimals, e.g. 25.5 becomes "25.50"
                // whatever the device locale.
                c.api.rechargeWallet(
                    amount = String.format(java.util.Locale.US, "%.2f", amount).toRequestBody(text),
                    method = method.toRequestBody(text),
                    operationCode = operationCode.trim().toRequestBody(text),
                    proof = part
                )
            }.onSuccess { w ->
                _state.update {
                    // sentCount gives each confirmed recharge a distinct state, even when wallet
                    // and info repeat.
                    it.copy(
                        wallet = w, sending = false, sentCount = it.sentCount + 1,
                        info = "Recibimos tu recarga. La verificaremos y el saldo aparecerá en unos minutos."
                    )
                }
            }.onFailure { e -> _state.update { it.copy(sending = false, info = e.message) } }
        }
    }
}
