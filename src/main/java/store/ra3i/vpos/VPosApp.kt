package store.ra3i.vpos

import android.app.Application
import android.content.Context

import store.ra3i.vpos.printing.PrintHistory
import store.ra3i.vpos.printing.PrintQueue
import store.ra3i.vpos.printing.SunmiPrinter
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.Prefs
import store.ra3i.vpos.util.ThemeManager

/**
 * Process-wide singleton. Applies the stored locale and theme and
 * initializes the print queue, print history and Sunmi printer binding
 * on process start.
 */
class VPosApp : Application() {

    /** True when the stored build number differed from this build's at launch. */
    var freshBuild = false
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so that code run during the initializers below can already reach instance.
        instance = this
        LocaleManager.applyStored(this)   // apply persisted AR/EN language to all contexts
        ThemeManager.applyStored(this)    // apply persisted Dark/Light theme to all contexts
        PrintQueue.init(this)
        PrintHistory.init(this)
        SunmiPrinter.bind(this)
        // Detect "fresh build" = lastBuild changed since last launch.
        val prefs = Prefs.get(this)
        // While this build's number equals the stored lastBuild, freshBuild stays false.
        val current = BuildConfig.VERSION_CODE
        if (prefs.lastBuild != current) {
            freshBuild = true
            prefs.lastBuild = current
        }
    }

    /**
     * lateinit: reading instance before onCreate runs throws UninitializedPropertyAccessException.
     */
    companion object { lateinit var instance: VPosApp
        private set
    }
}
