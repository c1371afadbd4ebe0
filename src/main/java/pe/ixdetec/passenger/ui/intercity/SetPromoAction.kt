/*
 * Forwards a promo validation to the view model as a function value, passing null through without
 * checking it.
 */
package pe.ixdetec.passenger.ui.intercity

import pe.ixdetec.core.data.model.PromoValidation

class SetPromoAction(private val viewModel: IntercityViewModel) : (PromoValidation?) -> Unit {
    override fun invoke(promo: PromoValidation?) {
        viewModel.setPromo(promo)
    }
}
