/*
 * Fetches releases and fills the version spinner. The list is stored on the activity even when
 * empty, in which case only the failure message is shown and the spinner is left as it was;
 * otherwise labels come from describeVersion and a default entry is preselected.
 */
package store.ra3i.vpos.ui

import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.update.UpdateChecker

internal suspend fun loadVersions(
    activity: SettingsActivity,
    status: TextView,
    spinner: Spinner,
    notes: TextView,
    install: MaterialButton,
) {
    val list = UpdateChecker.listVersions(activity)
    if (activity.isFinishing || activity.isDestroyed) return  // activity gone; don't touch views
    activity.versions = list
    if (list.isEmpty()) {
        status.text = activity.getString(R.string.versions_failed)
        return
    }
    val labels = list.map { SettingsActivity.describeVersion(activity, it) }
    spinner.adapter = ArrayAdapter(
        activity, android.R.layout.simple_spinner_item, labels
    ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    spinner.isEnabled = true
    // Preselect the installed build when it is listed, else the first entry.
    val defaultIdx = list.indexOfFirst { it.build == BuildConfig.VERSION_CODE }
    spinner.setSelection(if (defaultIdx >= 0) defaultIdx else 0)
    spinner.onItemSelectedListener = BuildVersionPickerSelectionListener(
        activity, spinner, notes, install, status,
    )
    // setSelection ran before the listener was attached, so the initial version is shown by
    // calling showSelectedVersion directly.
    SettingsActivity.showSelectedVersion(activity, spinner, notes, install, status)
}
