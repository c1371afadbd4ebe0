/*
 * Callable wrapper that forwards an edited name string to ProfileViewModel.onName.
 */
package pe.ixdetec.passenger.ui.profile

private class ProfileScreenOnName(private val receiver: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.onName(p1)
}
