/*
 * Keeps the app's light, dark or system theme choice in Prefs and applies it to AppCompat's global
 * night mode. Reads go through current, which turns any unrecognized stored value into system. set
 * normalizes its input the same way, saves it, then applies it. applyStored re-applies the saved
 * choice.
 */
package store.ra3i.vpos.util

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

/**
 * Runtime theme-mode switcher (light / dark / system), persisted through
 * [Prefs] and applied through AppCompat's night-mode system.
 */
object ThemeManager {

    const val LIGHT = "light"
    const val DARK = "dark"
    const val SYSTEM = "system"

    /**
     * Any stored value other than LIGHT or DARK reads as SYSTEM.
     */
    fun current(ctx: Context): String = when (Prefs.get(ctx).themeMode) {
        LIGHT -> LIGHT
        DARK -> DARK
        else -> SYSTEM
    }

    private fun modeOf(tag: String): Int = when (tag) {
        LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    /**
     * Re-applies the persisted night mode globally.
     */
    fun applyStored(ctx: Context) {
        val target = modeOf(current(ctx))
        // AppCompat's global mode is only changed when it differs from the saved one.
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target)
        }
    }

    fun set(ctx: Context, tag: String) {
        val normalized = when (tag) {
            LIGHT -> LIGHT
            DARK -> DARK
            else -> SYSTEM
        }
        val p = Prefs.get(ctx)
        // If the choice is unchanged, set returns before touching AppCompat, even when AppCompat's
        // global mode has drifted.
        if (p.themeMode == normalized) return
        p.themeMode = normalized
        val target = modeOf(normalized)
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target)
        }
    }

    /** True when dark mode is in effect, accounting for the "system" mode. */
    fun isDark(ctx: Context): Boolean = when (current(ctx)) {
        // In system mode, the result comes from the night bits of the context's uiMode.
        DARK -> true
        LIGHT -> false
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}
