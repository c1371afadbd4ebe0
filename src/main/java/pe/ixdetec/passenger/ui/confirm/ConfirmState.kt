/*
 * Holds the trip confirmation screen's state as an immutable value. The parsed price, its
 * validation message and submit eligibility are computed from the stored fields on each read, not
 * stored.
 */
package pe.ixdetec.passenger.ui.confirm

import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.PromoValidation
import pe.ixdetec.core.data.model.QuoteResponse
import pe.ixdetec.core.data.model.VehicleCategory
import pe.ixdetec.passenger.trip.TripDraft

internal data class ConfirmState(
    val draft: TripDraft = TripDraft(),
    val city: City? = null,
    val categories: List<VehicleCategory> = emptyList(),
    val categoryId: Long? = null,
    val quote: QuoteResponse? = null,
    val priceText: String = "",
    val paymentMethod: String = "cash",
    val comment: String = "",
    val promo: PromoValidation? = null,
    val loading: Boolean = true,
    val quoting: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val createdRequestId: Long? = null
) {
    /**
     * Accepts a comma or a dot as decimal separator, so "12,5" parses to 12.5; empty or unparsable
     * text gives null.
     */
    val price: Double? get() = priceText.replace(',', '.').toDoubleOrNull()

    /**
     * Null before a quote exists; with a quote, the price must parse and lie within minOffer to
     * maxOffer, both ends allowed.
     */
    val priceError: String? get() {
        val q = quote ?: return null
        val p = price ?: return "Ingresa un monto"
        return when {
            p < q.minOffer -> "El mínimo para este viaje es S/ %.2f".format(q.minOffer)
            p > q.maxOffer -> "El máximo para este viaje es S/ %.2f".format(q.maxOffer)
            else -> null
        }
    }

    /**
     * Also false while a submission is in progress or the city is absent.
     */
    val canSubmit: Boolean get() = quote != null && priceError == null && !submitting && city != null
}
