/*
 * Function object that forwards each UserDto it receives to the given ProfileViewModel's onUser.
 */
package pe.ixdetec.passenger.ui.profile

import pe.ixdetec.core.data.model.UserDto

private class ProfileScreenOnUser(private val receiver: ProfileViewModel) : (UserDto) -> Unit {
    override fun invoke(p1: UserDto) = receiver.onUser(p1)
}
