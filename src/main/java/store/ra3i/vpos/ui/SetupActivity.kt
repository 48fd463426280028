/*
 * Runs a three-step first-run wizard inside one activity: server address, then invoice printer IP,
 * then PIN. onCreate builds every view in code and keeps the three input fields alive for the
 * whole wizard, so text typed in one step survives moving back and forth. goTo redraws the title,
 * hint and body for the current step. Next checks the step with mayLeaveStep, saves it with
 * commitStep, then advances; Skip checks but saves nothing. Moving past the last step calls
 * finishWizard, which sets the setup flags in Prefs and closes the activity.
 */
package store.ra3i.vpos.ui

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.printing.PrinterDiscovery
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.util.Prefs

/**
 * First-run wizard: server, invoice printer and PIN, one step at a time.
 */
class SetupActivity : BaseActivity() {

    private lateinit var pm: PrinterManager
    private lateinit var prefs: Prefs

    private lateinit var stepLabel: TextView
    private lateinit var title: TextView
    private lateinit var hint: TextView
    private lateinit var body: LinearLayout
    private lateinit var btnBack: MaterialButton
    private lateinit var btnSkip: MaterialButton
    private lateinit var btnNext: MaterialButton

    private lateinit var etServer: EditText
    private lateinit var etPrinterIp: EditText
    private lateinit var etPin: EditText

    /**
     * Current step index, kept within 0 until steps; goTo clamps values below 0 and finishes the
     * wizard at steps.
     */
    private var step = 0
    private val steps = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs.get(this)
        pm = PrinterManager.get(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(20))
            setBackgroundColor(ContextCompat.getColor(this@SetupActivity, R.color.config_bg))
        }
        root.addView(
            TextView(this).apply {
                text = getString(R.string.setup_title); setTextColor(NAVY); textSize = 22f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
        )
        stepLabel = TextView(this).apply {
            setTextColor(GOLD); textSize = 13f; setPadding(0, dp(4), 0, dp(14))
        }
        root.addView(stepLabel)

        title = TextView(this).apply {
            setTextColor(NAVY); textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        root.addView(title)
        hint = TextView(this).apply {
            setTextColor(MUTED); textSize = 13f; setPadding(0, dp(6), 0, dp(14))
        }
        root.addView(hint)

        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Prefilled only when a server is already stored; otherwise it starts empty so the
        // placeholder hint shows.
        etServer = field(if (prefs.hasServer) prefs.serverUrl else "").apply {
            hint = getString(R.string.setup_server_placeholder)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        // Uses the active invoice printer's IP, falling back to a fixed default address when there
        // is no such printer or its IP is blank.
        etPrinterIp = field(pm.active(PrinterRole.INVOICE)?.ip?.takeIf { it.isNotBlank() } ?: BuildConfig.DEFAULT_PRINTER_IP)
        // The numeric password input type masks the PIN, and the length filter caps it at 6
        // digits.
        etPin = field(prefs.pinCode).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(6))
        }

        val nav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(24), 0, 0)
        }
        // goTo clamps to 0, so Back cannot go below the first step even if pressed there.
        btnBack = outlined(getString(R.string.setup_back)) { goTo(step - 1) }
        // Skip still validates the step but never calls commitStep, so edits on a skipped step are
        // not saved.
        btnSkip = outlined(getString(R.string.setup_skip)) { if (mayLeaveStep()) goTo(step + 1) }
        btnNext = filled(getString(R.string.setup_next)) {
            if (mayLeaveStep()) { commitStep(); goTo(step + 1) }
        }
        nav.addView(btnBack, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        nav.addView(btnSkip, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Back and Skip share width equally while Next gets a 1.4 weight and a fixed 50dp height.
        nav.addView(btnNext, LinearLayout.LayoutParams(0, dp(50), 1.4f))
        root.addView(nav)
        setResponsiveContent(root)

        // Called last because goTo writes to stepLabel, title, hint, body and the nav buttons,
        // which must all exist by then.
        goTo(0)
    }

    private fun goTo(target: Int) {
        // Next or Skip on step 2 reaches 3 and ends the wizard; with Skip the PIN field is left
        // unsaved.
        if (target >= steps) { finishWizard(); return }
        step = target.coerceAtLeast(0)
        stepLabel.text = getString(R.string.setup_step, step + 1, steps)
        // A view can have only one parent, so each reused field is detached before the branch
        // below adds one back.
        body.removeAllViews()
        (etServer.parent as? ViewGroup)?.removeView(etServer)
        (etPrinterIp.parent as? ViewGroup)?.removeView(etPrinterIp)
        (etPin.parent as? ViewGroup)?.removeView(etPin)
        when (step) {
            0 -> {
                title.text = getString(R.string.setup_step_server)
                hint.text = getString(R.string.setup_step_server_hint)
                body.addView(etServer)
            }
            1 -> {
                title.text = getString(R.string.setup_step_printer)
                hint.text = getString(R.string.setup_step_printer_hint)
                body.addView(etPrinterIp)
                // The discovery button is rebuilt on every visit to step 1; outlined always sets
                // LinearLayout params, so the cast holds.
                body.addView(
                    outlined(getString(R.string.discover_printers)) { discover() }.apply {
                        (layoutParams as LinearLayout.LayoutParams).apply {
                            width = MATCH_PARENT; topMargin = dp(8)
                        }
                    }
                )
            }
            2 -> {
                title.text = getString(R.string.setup_step_pin)
                hint.text = getString(R.string.setup_step_pin_hint)
                body.addView(etPin)
            }
        }
        // INVISIBLE rather than GONE keeps Back's weighted slot, so Skip and Next do not shift on
        // step 0.
        btnBack.visibility = if (step == 0) View.INVISIBLE else View.VISIBLE
        btnNext.text = getString(if (step == steps - 1) R.string.setup_finish else R.string.setup_next)
    }

    /** Steps may be skipped — EXCEPT a server we have nothing for yet. */
    private fun mayLeaveStep(): Boolean {
        if (step == 0) {
            val url = etServer.text.toString().trim()
            if (!looksLikeServer(url) && !(url.isEmpty() && prefs.hasServer)) {
                etServer.error = getString(R.string.setup_server_required)
                etServer.requestFocus()
                return false
            }
        }
        return true
    }

    private fun looksLikeServer(raw: String): Boolean {
        val u = raw.removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?').trim()
        return u.isNotEmpty() && !u.contains(' ') && u.substringBefore(':').isNotEmpty()
    }

    private fun commitStep() {
        when (step) {
            // Blank input keeps the stored URL, matching mayLeaveStep, which allows empty text
            // when a server exists.
            0 -> etServer.text.toString().trim().takeIf { it.isNotBlank() }?.let { prefs.serverUrl = it }
            1 -> {
                val ip = etPrinterIp.text.toString().trim()
                if (ip.isNotBlank()) {
                    // An existing invoice printer keeps its id and other settings and only becomes
                    // NETWORK with the new IP; otherwise a new printer is created on port 9100
                    // with the stored paper width. upsert runs before pin so the pinned id refers
                    // to a saved printer.
                    val p = (pm.active(PrinterRole.INVOICE)
                        ?.copy(type = PrinterType.NETWORK, ip = ip)
                        ?: Printer(pm.newId(), getString(R.string.printer_default_name),
                            PrinterType.NETWORK, ip, BuildConfig.DEFAULT_PRINTER_PORT, role = PrinterRole.INVOICE, paperWidth = prefs.paperWidth))
                    pm.upsert(p); pm.pin(PrinterRole.INVOICE, p.id)
                    prefs.printerLocked = true
                }
            }
            2 -> {
                val pin = etPin.text.toString().trim()
                // A blank PIN is still stored, and it turns the PIN off.
                prefs.pinCode = pin
                prefs.pinEnabled = pin.isNotBlank()
            }
        }
    }

    private fun finishWizard() {
        // Both flags are set together, so either one reads as done after the wizard ends.
        prefs.setupDone = true
        prefs.firstRunDone = true
        toast(getString(R.string.setup_done))
        finish()
    }

    private fun discover() {
        toast(getString(R.string.discovering))
        // The scan runs in lifecycleScope and is cancelled if the activity is destroyed. Picking
        // an address only fills the field; it is saved only when Next commits step 1.
        lifecycleScope.launch {
            val found = PrinterDiscovery.scan(this@SetupActivity)
            if (found.isEmpty()) { toast(getString(R.string.no_printers_found)); return@launch }
            AlertDialog.Builder(this@SetupActivity)
                .setTitle(getString(R.string.found_n, found.size))
                .setItems(found.toTypedArray()) { _, i -> etPrinterIp.setText(found[i]) }
                .show()
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
