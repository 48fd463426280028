package store.ra3i.vpos.ui

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton

/**
 * View click listener that routes clicks to MainActivity.handleDialogClick.
 */
internal class MainActivityOnClickListener(
    private val activity: MainActivity,
    private val button: MaterialButton,
    private val dialog: AlertDialog,
    private val statusText: TextView,
    private val detailText: TextView,
    private val position: Int,
    private val sparkline: SparklineView,
    private val minText: TextView,
    private val maxText: TextView,
    private val avgText: TextView,
    private val lastText: TextView
) : View.OnClickListener {

    /**
     * Every captured view plus the clicked view v is forwarded unchanged. The listener keeps no
     * state of its own, so what a click does is decided entirely in MainActivity.
     */
    override fun onClick(v: View) {
        activity.handleDialogClick(
            button, dialog, statusText, detailText, position,
            sparkline, minText, maxText, avgText, lastText, v
        )
    }
}
