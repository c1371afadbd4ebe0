/*
 * Callable wrapper that passes a possibly null error message straight to ProfileViewModel.onError.
 */
package pe.ixdetec.passenger.ui.profile

private class ProfileScreenOnError(private val receiver: ProfileViewModel) : (String?) -> Unit {
    override fun invoke(p1: String?) = receiver.onError(p1)
}
