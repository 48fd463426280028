/*
 * Fills a health dialog's rows from a snapshot that is built on the IO dispatcher, then resumes in
 * the caller's context. It returns early if the activity is finishing or destroyed, or if the
 * dialog was dismissed in the meantime. Otherwise it writes the network, server latency,
 * sparkline, printer, queue and log rows, and then re-enables the refresh button. Last, it passes
 * the printer state on to the status chip.
 */
package store.ra3i.vpos.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.ra3i.vpos.R
import store.ra3i.vpos.util.Fleet

internal suspend fun MainActivity.refreshHealthDialog(
	dlg: AlertDialog,
	netLine: TextView,
	serverLine: TextView,
	onSurface: Int,
	spark: SparklineView,
	printerLine: TextView,
	queueLine: TextView,
	logTitle: TextView,
	logLine: TextView,
	refreshBtn: MaterialButton,
) {
	// Any exception from buildHealthSnap propagates before any view is touched.
	val snap = withContext(Dispatchers.IO) { buildHealthSnap(this@refreshHealthDialog) }
	// The snapshot can take a while to build, so this check stops a closed dialog or a dead
	// activity from being written to.
	if (isFinishing || isDestroyed || !dlg.isShowing) return

	netLine.text = "${getString(R.string.health_network)}: ${snap.net} (${snap.ip})"

	val ms = snap.ms
	// Latency is graded in bands. A null value means down. A value at or under LATENCY_GOOD_MS is
	// excellent, and one at or under LATENCY_SLOW_MS is good. Anything above that is slow.
	val pingTxt = when {
		ms == null -> "✗ ${getString(R.string.health_grade_down)}"
		ms <= MainActivity.LATENCY_GOOD_MS -> "✓ ${ms}ms · ${getString(R.string.health_grade_excellent)}"
		ms <= MainActivity.LATENCY_SLOW_MS -> "✓ ${ms}ms · ${getString(R.string.health_grade_good)}"
		else -> "⚠ ${ms}ms · ${getString(R.string.health_grade_slow)}"
	}
	serverLine.text = "${getString(R.string.health_server)}: $pingTxt"
	// The colour follows the same bands. Down or slow is red, the good band is amber, and the
	// excellent band keeps the normal text colour.
	serverLine.setTextColor(
		when {
			ms == null || ms > MainActivity.LATENCY_SLOW_MS -> MainActivity.CHIP_RED
			ms > MainActivity.LATENCY_GOOD_MS -> MainActivity.CHIP_AMBER
			else -> onSurface
		},
	)

	val samples = Fleet.latencySamples()
	// The sparkline is hidden when there are fewer than two samples, but the samples are still
	// passed to it.
	spark.visibility = if (samples.size >= 2) {
		View.VISIBLE
	} else {
		View.GONE
	}
	spark.setSamples(samples)

	val pr = snap.printer
	// The printer state has three values. True, false and null each get their own text.
	printerLine.text = "${getString(R.string.health_printer)}: " + when (pr) {
		true -> "✓ ${getString(R.string.status_printer_ok)}"
		false -> "✗ ${getString(R.string.status_printer_down)}"
		null -> getString(R.string.status_printer_none)
	}
	printerLine.setTextColor(
		if (pr == false) {
			MainActivity.CHIP_RED
		} else {
			onSurface
		},
	)

	queueLine.text = "${getString(R.string.health_queue)}: ${snap.queued}"
	logTitle.text = getString(R.string.health_log)
	// An empty log shows a dash instead of a blank row.
	logLine.text = if (snap.log.isEmpty()) {
		"—"
	} else {
		snap.log.joinToString("\n")
	}
	refreshBtn.isEnabled = true

	refreshStatusChip(known = pr)
}
