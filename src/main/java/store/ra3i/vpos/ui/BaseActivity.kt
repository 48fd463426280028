package store.ra3i.vpos.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import store.ra3i.vpos.R
import store.ra3i.vpos.util.LocaleManager

/**
 * Base of the app's screens: the base context carries the stored language (and its layout
 * direction), and screens built in code get a centred, width-capped content frame.
 */
open class BaseActivity : AppCompatActivity() {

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
