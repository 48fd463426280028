package store.ra3i.vpos.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Device app-language, stored in Prefs.appLanguage.
 *
 * AppCompatDelegate.setApplicationLocales applies it to the process;
 * wrap() forces it onto an Activity's base context.
 * */
object LocaleManager {
    const val EN = "en"
    const val AR = "ar"

    fun current(ctx: Context): String {
        val p = Prefs.get(ctx).appLanguage
        if (p.isNotBlank()) return p
        // No stored choice: follow the device language if it is
        // Arabic, otherwise go English.
        return if (Locale.getDefault().language.equals(AR, ignoreCase = true)) AR else EN
    }

    fun isRtl(ctx: Context): Boolean = current(ctx) == AR

    /** Re-apply the stored language as the process's locale at startup. */
    fun applyStored(ctx: Context) {
        val tag = Prefs.get(ctx).appLanguage
        if (tag.isBlank()) return
        // Skip if the process already has this locale.
        val current = AppCompatDelegate.getApplicationLocales()
        // This is a prefix match: a stored "ar" matches an applied "ar-EG", so no reapply happens.
        if (current.toLanguageTags().startsWith(tag)) return
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** Set + apply (activity recreates with the new direction). */
    fun set(ctx: Context, tag: String) {
        Prefs.get(ctx).appLanguage = tag
        // Setting the default makes Locale.getDefault and default formatting follow the choice at
        // once, before the activity recreates.
        Locale.setDefault(Locale.forLanguageTag(tag))
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /**
     * This flips between the two supported languages. Any language other than AR switches to AR.
     */
    fun toggle(activity: Activity) {
        set(activity, if (current(activity) == AR) EN else AR)
    }

    /**
     * Wrap context with the stored locale at Activity.attachBaseContext,
     * so resource lookups through it use that locale and its layout
     * direction.
     * */
    fun wrap(base: Context): Context {
        val tag = Prefs.get(base).appLanguage
        // A blank value means no stored choice, so the activity keeps the system locale.
        if (tag.isBlank()) return base
        return try {
            val locale = Locale.forLanguageTag(tag)
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(locale)
            cfg.setLayoutDirection(locale) // RTL if the language is RTL
            base.createConfigurationContext(cfg)
        } catch (_: Exception) {
            // If the wrap fails, the unwrapped context is returned, so the activity still starts
            // in the system locale.
            base
        }
    }
}
