/*
 * No-argument callable that triggers ProfileViewModel.save each time it is invoked.
 */
package pe.ixdetec.passenger.ui.profile

private class ProfileScreenSave(private val receiver: ProfileViewModel) : () -> Unit {
    override fun invoke() = receiver.save()
}
