/*
 * Exposes Speech.sampleNewOrder as a (Context, Boolean) -> Unit value, passing both arguments
 * through.
 */
package store.ra3i.vpos.ui

import android.content.Context

import store.ra3i.vpos.notify.Speech

internal class SampleNewOrderReference(private val speech: Speech) : (Context, Boolean) -> Unit {
    override fun invoke(context: Context, flag: Boolean) = speech.sampleNewOrder(context, flag)
}
