/*
 * Returns the device id stored in Prefs, first generating and saving "vpos-" plus 16 hex
 * characters of a random UUID when blank.
 */
package store.ra3i.vpos.util

import android.content.Context
import java.util.UUID

object DeviceId {
    fun get(ctx: Context): String {
        val p = Prefs.get(ctx)
        var id = p.deviceId
        if (id.isBlank()) {
            id = "vpos-" + UUID.randomUUID().toString().replace("-", "").take(16)
            p.deviceId = id
        }
        return id
    }
}
