package store.ra3i.vpos.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import store.ra3i.vpos.R
import store.ra3i.vpos.util.LocaleManager

/**
 * Base of the app's screens: the base context carries the stored language (and its layout
 * direction), and screens built in code get a centred, width-capped content frame.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Converts dp to pixels and truncates, e.g. 20 at density 2.75 gives 55.
     */
    @JvmName("dpToPx") // PinActivity has its own Int.dp()
    protected fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Config palette of the screens built in code, resolved from resources.
    protected val NAVY by lazy { ContextCompat.getColor(this, R.color.config_text) }
    protected val GOLD by lazy { ContextCompat.getColor(this, R.color.config_accent) }
    protected val MUTED by lazy { ContextCompat.getColor(this, R.color.config_muted) }
    protected val STROKE by lazy { ContextCompat.getColor(this, R.color.config_stroke) }
    protected val ON_ACCENT by lazy { ContextCompat.getColor(this, R.color.config_on_accent) }

    /**
     * Single-line, full-width field in the wizard's text color.
     */
    protected fun field(value: String) = EditText(this).apply {
        setText(value); isSingleLine = true
        setTextColor(NAVY); textSize = 16f
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    protected fun filled(text: String, onClick: () -> Unit) = MaterialButton(this).apply {
        this.text = text
        backgroundTintList = android.content.res.ColorStateList.valueOf(GOLD)
        setTextColor(ON_ACCENT)
        cornerRadius = dp(12); gravity = android.view.Gravity.CENTER
        setOnClickListener { onClick() }
    }

    /**
     * Outlined buttons get wrap_content params here, which the discovery button then widens to
     * match_parent.
     */
    protected fun outlined(text: String, onClick: () -> Unit) = MaterialButton(
        this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
    ).apply {
        this.text = text; setTextColor(NAVY)
        strokeColor = android.content.res.ColorStateList.valueOf(STROKE)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    /**
     * Shows [view] centred horizontally, no wider than settings_max_width, on [background] (a
     * colour), inside a ScrollView unless [scroll] is false (then the view fills the height).
     */
    protected fun setResponsiveContent(
        view: View,
        background: Int = ContextCompat.getColor(this, R.color.config_bg),
        scroll: Boolean = true,
    ) {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val column = MaxWidthFrame(this, resources.getDimensionPixelSize(R.dimen.settings_max_width))
        column.addView(view, FrameLayout.LayoutParams(
            match, if (scroll) ViewGroup.LayoutParams.WRAP_CONTENT else match))
        val outer: FrameLayout = if (scroll) ScrollView(this).apply { isFillViewport = true }
        else FrameLayout(this)
        outer.setBackgroundColor(background)
        outer.addView(column, FrameLayout.LayoutParams(
            match, if (scroll) ViewGroup.LayoutParams.WRAP_CONTENT else match,
            Gravity.CENTER_HORIZONTAL))
        setContentView(outer)
    }

    /** A frame whose width never exceeds [maxWidth] px; the parent's gravity centres it. */
    private class MaxWidthFrame(ctx: Context, private val maxWidth: Int) : FrameLayout(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val spec = if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth)
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
            else widthMeasureSpec
            super.onMeasure(spec, heightMeasureSpec)
        }
    }
}
