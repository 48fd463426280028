package store.ra3i.vpos.util

/**
 * Process-wide lock flag.
 * */
object AppLock {
    /**
     * Volatile so a write on one thread is seen at once by readers on any other thread.
     */
    @Volatile
    var locked: Boolean = false
}
