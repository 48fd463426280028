package store.ra3i.vpos.util

import android.os.Build
import java.io.File

/**
 * Plain signs of a rooted device: an su binary on the usual paths, or a build signed with
 * test keys. A hint for a warning only, not a security check.
 */
object RootCheck {
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
        "/system/bin/failsafe/su", "/system/sd/xbin/su", "/vendor/bin/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    )

    fun isSuspicious(): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        return SU_PATHS.any { path ->
            try { File(path).exists() } catch (_: Exception) { false }
        }
    }
}
