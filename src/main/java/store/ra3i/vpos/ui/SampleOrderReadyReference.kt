/*
 * Wraps Speech.sampleOrderReady as a (Context, Boolean) function value, forwarding both arguments
 * unchanged.
 */
package store.ra3i.vpos.ui

import android.content.Context

import store.ra3i.vpos.notify.Speech

internal class SampleOrderReadyReference(private val speech: Speech) : (Context, Boolean) -> Unit {
    override fun invoke(context: Context, flag: Boolean) { speech.sampleOrderReady(context, flag) }
}
