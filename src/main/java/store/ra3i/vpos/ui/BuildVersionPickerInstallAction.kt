/*
 * Empty function object usable where a () -> Unit action is expected.
 */
package store.ra3i.vpos.ui

// No-op action.
internal object BuildVersionPickerInstallAction : () -> Unit {
    override fun invoke() {}
}
