/*
 * Wraps RegisterViewModel.upload as a (String, ByteArray) function value.
 */
package pe.ixdetec.driver.ui.register

private class UploadRef(private val vm: RegisterViewModel) : (String, ByteArray) -> Unit {
    override fun invoke(type: String, bytes: ByteArray) = vm.upload(type, bytes)
}
