/*
 * Callable wrapper that forwards an edited email string to ProfileViewModel.onEmail.
 */
package pe.ixdetec.passenger.ui.profile

private class ProfileScreenOnEmail(private val receiver: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.onEmail(p1)
}
