/*
 * Routes a server-issued command string: "toast" shows its payload as a system-channel
 * notification, and every other command, unrecognised ones included, is re-sent as an in-process
 * broadcast on ACTION with EXTRA_COMMAND and EXTRA_PAYLOAD.
 */
package store.ra3i.vpos.service

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import store.ra3i.vpos.R
import store.ra3i.vpos.notify.Channels
import store.ra3i.vpos.notify.Notifier

/**
 * Executes a server-issued fleet command. "toast" posts a notification;
 * any other command is passed on as a local broadcast.
 */
object FleetCommands {
    const val ACTION = "vpos.fleet.COMMAND"
    const val EXTRA_COMMAND = "command"
    const val EXTRA_PAYLOAD = "payload"

    fun handle(ctx: Context, command: String, payload: String?) {
        when (command) {
            "toast" -> {
                // A null, empty or whitespace-only payload drops the toast silently, and nothing
                // is broadcast for it either.
                if (!payload.isNullOrBlank()) {
                    Notifier.simple(ctx, Notifier.ID_SHIFT, Channels.SYSTEM, ctx.getString(R.string.notif_admin_title), payload)
                }
            }
            else -> broadcast(ctx, command, payload)
        }
    }

    private fun broadcast(ctx: Context, command: String, payload: String?) {
        try {
            // Any exception here is swallowed, so the caller never learns whether the command was
            // delivered.
            LocalBroadcastManager.getInstance(ctx)
                .sendBroadcast(Intent(ACTION).putExtra(EXTRA_COMMAND, command).putExtra(EXTRA_PAYLOAD, payload))
        } catch (_: Exception) {}
    }
}
