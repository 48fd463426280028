package store.ra3i.vpos.notify

import android.content.Context
import androidx.core.app.NotificationCompat
import store.ra3i.vpos.R
import store.ra3i.vpos.net.Events
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.Prefs

/**
 * Central alert dispatcher. Builds the notification for each event type and
 * arms escalation for high-priority new orders and waiter calls. Arabic/English
 * is chosen from the app language pref, falling back to the device locale.
 */
object Alerts {

    private const val ORDERS_PATH = "/app/qr-ordering/kitchen"
    private const val CALLS_PATH = "/app/qr-ordering/waiter-calls"

    /**
     * A cancel_alert is handled before the title check, so a cancel that carries no text still
     * stops the alarm.
     */
    fun handle(ctx: Context, e: Events.Event) {
        // POS dismissed an order/call -> stop the escalation alarm for it.
        if (e.action == "cancel_alert") { Escalation.disarm(ctx, e.dedupeKey); return }

        val ar = isArabic(ctx)
        val title = e.title(ar)
        val body = e.body(ar)
        // An event with no title posts nothing, arms no escalation and speaks nothing.
        if (title.isEmpty()) return

        when (e.type) {
            "new_order"   -> newOrder(ctx, e, title, body)
            "waiter_call" -> waiterCall(ctx, e, title, body)
            "order_ready" -> orderReady(ctx, e, title, body)
            else -> Notifier.simple(ctx, Notifier.ID_SHIFT, Channels.SYSTEM, title, body)
        }
    }

    private fun newOrder(ctx: Context, e: Events.Event, title: String, body: String) {
        // A missing order_id reads as 0, so all such orders share one notification, 20000.
        val orderId = e.payload.optInt("order_id", 0)
        val nid = Notifier.orderId(orderId)
        val open = Notifier.openIntent(ctx, ORDERS_PATH)

        val n = Notifier.builder(ctx, Channels.NEW_ORDER)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(open)
            .addAction(0, ctx.getString(R.string.notif_action_open), open)
            // Keep the alarm audible for updates as well.
            .setOnlyAlertOnce(false)
            .build()

        val shown = Notifier.show(ctx, nid, n)
        // Escalation is armed only if the notification was actually posted, so no looping alarm
        // sounds for an alert the user can't see.
        if (shown && e.priority == "high") {
            // Start the escalation timer until the order is acknowledged.
            Escalation.arm(ctx, e.dedupeKey, nid)
        }
        // Speech runs even when show() returned false.
        Speech.announceNewOrder(ctx, orderId, isArabic(ctx))
    }

    private fun waiterCall(ctx: Context, e: Events.Event, title: String, body: String) {
        val callId = e.payload.optInt("call_id", 0)
        val nid = Notifier.callId(callId)
        val open = Notifier.openIntent(ctx, CALLS_PATH)

        val n = Notifier.builder(ctx, Channels.WAITER_CALL)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (e.priority == "high") NotificationCompat.PRIORITY_MAX
                         else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(open)
            .build()

        val shown = Notifier.show(ctx, nid, n)
        if (shown && e.priority == "high") Escalation.arm(ctx, e.dedupeKey, nid)
        Speech.announceTableCall(ctx, e.payload.optString("table"), isArabic(ctx))
    }

    private fun orderReady(ctx: Context, e: Events.Event, title: String, body: String) {
        // Ready acknowledges the order — stop any escalation still ringing for it.
        Escalation.disarm(ctx, e.dedupeKey)
        // This is the same ID as newOrder uses, so the ready notice replaces the new-order notice
        // for that order.
        val nid = Notifier.orderId(e.payload.optInt("order_id", 0))
        Notifier.simple(
            ctx, nid, Channels.ORDER_READY, title, body,
            path = ORDERS_PATH
        )
        Speech.announceOrderReady(ctx, e.payload.optInt("order_id", 0), isArabic(ctx))
    }

    /** Follow the in-app language choice; fall back to the device locale. */
    private fun isArabic(ctx: Context): Boolean {
        val saved = Prefs.get(ctx).appLanguage
        // Any saved value is final. "ar" or "ar-…" means Arabic, and anything else means English,
        // whatever the device locale is.
        if (saved.isNotEmpty()) return saved.startsWith(LocaleManager.AR)
        return ctx.resources.configuration.locales[0].language == LocaleManager.AR
    }
}
