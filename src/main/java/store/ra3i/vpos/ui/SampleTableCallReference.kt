/*
 * Exposes Speech.sampleTableCall as a (Context, Boolean) -> Unit value with arguments forwarded
 * unchanged.
 */
package store.ra3i.vpos.ui

import android.content.Context

import store.ra3i.vpos.notify.Speech

internal class SampleTableCallReference(private val speech: Speech) : (Context, Boolean) -> Unit {
    override fun invoke(context: Context, flag: Boolean) { speech.sampleTableCall(context, flag) }
}
