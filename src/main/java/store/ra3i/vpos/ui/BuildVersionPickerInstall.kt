/*
 * Hands the chosen release to UpdateChecker.downloadAndInstall after converting it with a flag for
 * whether the locale is "ar"; a null result means success, otherwise it is an error message.
 */
package store.ra3i.vpos.ui

import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton

import store.ra3i.vpos.update.ReleaseEntry
import store.ra3i.vpos.update.UpdateChecker
import store.ra3i.vpos.util.LocaleManager

internal suspend fun installBuildVersion(
    activity: SettingsActivity,
    entry: ReleaseEntry,
    install: MaterialButton,
    status: TextView,
) {
    val info = entry.toInfo(LocaleManager.current(activity) == LocaleManager.AR)
    val err = UpdateChecker.downloadAndInstall(activity, info)
    // Skips the view updates if the activity closed during the download.
    if (!activity.isFinishing && !activity.isDestroyed) {
        install.isEnabled = true
        status.text = err ?: ""
        if (err != null) Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
    }
}
