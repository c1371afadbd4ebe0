/*
 * Wraps RegisterViewModel.startEditing as a plain function with no arguments.
 */
package pe.ixdetec.driver.ui.register

private class StartEditingRef(private val vm: RegisterViewModel) : () -> Unit {
    override fun invoke() = vm.startEditing()
}
