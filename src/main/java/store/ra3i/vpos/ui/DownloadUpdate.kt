/*
 * Downloads and installs an update, showing a toast with the returned error text when the install
 * fails.
 */
package store.ra3i.vpos.ui

import store.ra3i.vpos.R
import store.ra3i.vpos.update.UpdateChecker
import store.ra3i.vpos.update.VersionInfo

internal suspend fun downloadUpdate(activity: MainActivity, info: VersionInfo) {
    val err = UpdateChecker.downloadAndInstall(activity, info)
    // A null result means success, so no toast is shown.
    if (err != null) activity.toast(activity.getString(R.string.update_failed, err))
}
