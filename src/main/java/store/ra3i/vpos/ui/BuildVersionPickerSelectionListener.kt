/*
 * Re-renders the selected release whenever the version spinner's selection changes, delegating to
 * SettingsActivity.showSelectedVersion with the spinner, notes view, install button and status
 * view captured at construction.
 */
package store.ra3i.vpos.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.button.MaterialButton

internal class BuildVersionPickerSelectionListener(
    private val activity: SettingsActivity,
    private val spinner: Spinner,
    private val notes: TextView,
    private val install: MaterialButton,
    private val status: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        SettingsActivity.showSelectedVersion(activity, spinner, notes, install, status)
    }
    /**
     * Clearing the selection leaves the shown notes and button as they were.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
