package store.ra3i.vpos.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Small latency chart for the health dialog: the check-in samples of Fleet.latencySamples,
 * oldest on the left, scaled to the largest one. A sample of -1 is a failed check-in; it breaks
 * the line and is marked with a dot in the fail colour on the base line.
 */
class SparklineView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density

    /** Height asked for in onMeasure (px, padding excluded). */
    var desiredHeight: Int = (36 * density).toInt()
        set(value) {
            field = value
            requestLayout()
        }

    private var samples: List<Long> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val failPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val gridPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = density.coerceAtLeast(1f)
    }
    private val linePath = Path()
    private val fillPath = Path()

    /** The fill keeps the RGB of [fill] at about a quarter of full opacity, so the line stays clear. */
    fun setColors(line: Int, fill: Int, fail: Int, grid: Int) {
        linePaint.color = line
        fillPaint.color = (fill and 0x00FFFFFF) or (0x40 shl 24)
        failPaint.color = fail
        gridPaint.color = grid
        invalidate()
    }

    fun setSamples(list: List<Long>) {
        samples = list.toList()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(desiredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = 3 * density
        val left = paddingLeft + inset
        val right = width - paddingRight - inset
        val top = paddingTop + inset
        val bottom = height - paddingBottom - inset
        if (right <= left || bottom <= top) return

        // Grid: the base line and a middle line (half of the largest sample).
        canvas.drawLine(left, bottom, right, bottom, gridPaint)
        canvas.drawLine(left, (top + bottom) / 2, right, (top + bottom) / 2, gridPaint)

        val n = samples.size
        if (n == 0) return
        val max = (samples.maxOrNull() ?: 0L).coerceAtLeast(1L).toFloat()
        val step = if (n > 1) (right - left) / (n - 1) else 0f
        fun x(i: Int) = if (n > 1) left + i * step else (left + right) / 2
        fun y(v: Long) = bottom - (v / max) * (bottom - top)

        linePath.reset()
        fillPath.reset()
        var runStart = -1
        var lastX = 0f
        // Each run of good samples is one piece of line with its area closed down to the base line.
        fun closeRun() {
            if (runStart >= 0) {
                fillPath.lineTo(lastX, bottom)
                fillPath.close()
                runStart = -1
            }
        }
        for (i in 0 until n) {
            val v = samples[i]
            if (v < 0) {
                closeRun()
                continue
            }
            val px = x(i)
            val py = y(v)
            if (runStart < 0) {
                runStart = i
                linePath.moveTo(px, py)
                fillPath.moveTo(px, bottom)
                fillPath.lineTo(px, py)
            } else {
                linePath.lineTo(px, py)
                fillPath.lineTo(px, py)
            }
            lastX = px
        }
        closeRun()
        canvas.drawPath(fillPath, fillPaint)
        canvas.drawPath(linePath, linePaint)

        val dot = 2.5f * density
        for (i in 0 until n) {
            val v = samples[i]
            if (v < 0) {
                canvas.drawCircle(x(i), bottom, dot, failPaint)
            } else if ((i == 0 || samples[i - 1] < 0) && (i == n - 1 || samples[i + 1] < 0)) {
                // A good sample between failures has no line of its own: it gets a dot.
                canvas.drawCircle(x(i), y(v), dot / 2, linePaint)
            }
        }
    }
}
