package pe.ixdetec.driver.ui.wallet

import pe.ixdetec.core.data.model.WalletDto

/** Estado de la billetera: el saldo, si se está enviando una recarga y los avisos de la pantalla. */
data class WalletState(
    val wallet: WalletDto? = null,
    val sending: Boolean = false,
    val error: String? = null,
    /** Aviso tras enviar una recarga: la confirmación, o el rechazo del servidor. */
    val info: String? = null,
    /** Se incrementa al confirmar una recarga, no por errores. */
    val sentCount: Int = 0
)
