package store.ra3i.vpos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.printing.NetworkPrinter
import store.ra3i.vpos.printing.PrintQueue
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.printing.SunmiPrinter
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.NetUtil
import store.ra3i.vpos.util.Prefs

/**
 * Diagnostics: one screen of facts about the app, the network, the server check-in, the printers,
 * the queue and today's counters, which can be copied or shared as plain text.
 */
class DiagnosticsActivity : BaseActivity() {

    private lateinit var list: LinearLayout

    /** The report as text, one entry per shown line; read when copying or sharing. */
    private val lines = mutableListOf<() -> String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs.get(this)
        val pm = PrinterManager.get(this)
        val bg = ContextCompat.getColor(this, R.color.config_bg)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(20))
            setBackgroundColor(bg)
        }
        root.addView(
            TextView(this).apply {
                text = getString(R.string.diagnostics_title); setTextColor(NAVY); textSize = 22f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, dp(8))
            }
        )
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val none = getString(R.string.diag_none)
        fun orNone(s: String?) = s?.takeIf { it.isNotBlank() } ?: none
        fun yesNo(b: Boolean) = getString(if (b) R.string.yes else R.string.no)

        row(R.string.diag_app, getString(R.string.app_name))
        row(R.string.diag_version, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        row(R.string.diag_name, orNone(prefs.deviceName))
        row(R.string.diag_branch, orNone(prefs.branchTag))
        row(
            R.string.diag_language,
            getString(if (LocaleManager.current(this) == LocaleManager.AR) R.string.lang_arabic else R.string.lang_english)
        )

        // One line per printer profile: its role, name, type and address.
        val printers = pm.all()
        row(
            R.string.diag_printers,
            if (printers.isEmpty()) getString(R.string.no_printers)
            else printers.joinToString("\n") { "${it.role}: ${describe(it)}" }
        )
        val active = pm.active(PrinterRole.INVOICE)
        val reachable = row(
            R.string.diag_printer_reachable,
            if (active == null) getString(R.string.no_active_printer) else getString(R.string.status_checking)
        )
        row(R.string.diag_sunmi, if (SunmiPrinter.isConnected()) getString(R.string.yes) else getString(R.string.diag_not_present))
        row(R.string.diag_queue, PrintQueue.size().toString())

        section(R.string.diag_network)
        row(R.string.diag_type, NetUtil.connectionType(this))
        row(R.string.diag_connected, yesNo(NetUtil.isOnline(this)))
        row(R.string.diag_local_ip, orNone(NetUtil.localIp(this)))
        row(R.string.diag_server, if (prefs.hasServer) prefs.serverUrl else none)
        row(R.string.diag_status, checkinState(none))

        section(R.string.diag_today)
        row(R.string.diag_invoices, prefs.invoicesToday.toString())
        row(R.string.diag_prints, prefs.printsToday.toString())

        val nav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(20), 0, 0)
        }
        nav.addView(filled(getString(R.string.copy_diagnostics)) { copy() }, LinearLayout.LayoutParams(0, dp(50), 1f))
        nav.addView(
            outlined(getString(R.string.share_diagnostics)) { share() },
            LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(8) }
        )
        root.addView(nav)
        setResponsiveContent(root, bg)

        // Only the active invoice printer is checked, off the main thread; the row is filled in
        // when the answer comes back.
        if (active != null) {
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) {
                    when (active.type) {
                        PrinterType.NETWORK -> NetworkPrinter.ping(active.ip, active.port, 1500)
                        PrinterType.SUNMI -> SunmiPrinter.isConnected()
                        // Other printer types are not probed and count as reachable.
                        else -> true
                    }
                }
                reachable.text = "${active.name}: ${yesNo(ok)}"
            }
        }
    }

    /** Last check-in with the server: none yet, failing, or its latency and time. */
    private fun checkinState(none: String): String = when {
        Fleet.lastSuccessAt == 0L && Fleet.consecutiveFailures == 0 -> none
        Fleet.consecutiveFailures > 0 ->
            "${getString(R.string.status_server_unreachable)} (${Fleet.consecutiveFailures})"
        else -> "${getString(R.string.online)} · ${Fleet.lastLatencyMs}ms · " +
            android.text.format.DateFormat.format("HH:mm", Fleet.lastSuccessAt)
    }

    /** e.g. "Counter · NETWORK · 192.168.1.87:9100". */
    private fun describe(p: Printer): String =
        listOf(p.name, p.type.name, whereOf(p)).filter { it.isNotBlank() }.joinToString(" · ")

    private fun section(label: Int) {
        val t = getString(label)
        list.addView(TextView(this).apply {
            text = t; setTextColor(GOLD); textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(14), 0, dp(4))
        })
        lines.add { "\n[$t]" }
    }

    /** A label and its value on one line; returns the value view so it can be updated. */
    private fun row(labelRes: Int, value: String): TextView {
        val label = getString(labelRes)
        val line = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, dp(4))
        }
        line.addView(TextView(this).apply {
            text = label; setTextColor(MUTED); textSize = 14f
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val v = TextView(this).apply {
            text = value; setTextColor(NAVY); textSize = 14f
            setTextIsSelectable(true)
        }
        line.addView(v, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.6f))
        list.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        lines.add { "$label: ${v.text}" }
        return v
    }

    private fun report(): String =
        getString(R.string.diagnostics_title) + "\n" + lines.joinToString("\n") { it() }

    private fun copy() {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.diagnostics_title), report()))
        toast(getString(R.string.copied_to_clipboard))
    }

    private fun share() {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostics_title))
            .putExtra(Intent.EXTRA_TEXT, report())
        try {
            startActivity(Intent.createChooser(send, getString(R.string.share_diagnostics)))
        } catch (_: Exception) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
