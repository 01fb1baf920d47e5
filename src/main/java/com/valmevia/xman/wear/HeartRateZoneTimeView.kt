package com.valmevia.xman.wear

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * One row per heart-rate zone: its number, bpm range, time spent and a bar for its share of the
 * total. The view takes its own swipes and asks for dashboard pages the way the flipper does.
 */
class HeartRateZoneTimeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Empty until setZoneRanges(); rows without an entry show "--".
     */
    private var zoneMinimums = intArrayOf()
    private var zoneMaximums = intArrayOf()
    /**
     * -1 means no active zone; then every row is drawn at full alpha.
     */
    private var activeZone = -1
    private var zoneDurationsMs = LongArray(WEAR_HEART_RATE_ZONE_COLORS.size)
    private var totalDurationMs = 0L
    private var onPageRequested: (Int) -> Unit = {}
    private var onControlsRequested: () -> Unit = {}
    private var touchStartX = 0f
    private var touchStartY = 0f

    fun setZoneRanges(minimums: IntArray, maximums: IntArray) {
        // The arrays are copied, so later changes by the caller do not alter what is drawn.
        zoneMinimums = minimums.copyOf()
        zoneMaximums = maximums.copyOf()
        invalidate()
    }

    fun setActiveZone(index: Int) {
        activeZone = index
        // Any index outside the zones, such as -1, is described as unavailable.
        contentDescription = if (index in WEAR_HEART_RATE_ZONE_COLORS.indices) "Heart-rate zone Z$index" else "Heart-rate zone unavailable"
        invalidate()
    }

    fun setDurations(durationsMs: LongArray, totalDurationMs: Long) {
        // copyOf pads with zeros or cuts the array to the zone count.
        zoneDurationsMs = durationsMs.copyOf(WEAR_HEART_RATE_ZONE_COLORS.size)
        // As in the arc, the total is never below the sum of the zones, so no bar passes its end.
        this.totalDurationMs = totalDurationMs.coerceAtLeast(zoneDurationsMs.sum())
        invalidate()
    }

    fun setOnPageRequested(listener: (Int) -> Unit) {
        onPageRequested = listener
    }

    fun setOnControlsRequested(listener: () -> Unit) {
        onControlsRequested = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Returning true below keeps this view receiving the events after ACTION_DOWN;
            // ACTION_UP would not arrive otherwise.
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val density = resources.displayMetrics.density
                val dx = event.x - touchStartX
                val dy = event.y - touchStartY
                when {
                    // A right swipe asks for the controls page, a left swipe for the next page;
                    // vertical swipes step one page.
                    abs(dx) > 38f * density && abs(dx) > abs(dy) -> if (dx > 0f) onControlsRequested() else onPageRequested(1)
                    // Vertical swipes need 64 dp; an upward swipe (dy < 0) goes forward one page.
                    abs(dy) > 64f * density -> onPageRequested(if (dy < 0f) 1 else -1)
                }
                // Runs on every release, whether or not it was a swipe.
                performClick()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowHeight = height / WEAR_HEART_RATE_ZONE_COLORS.size.toFloat()
        val barLeft = width * 0.46f
        val barRight = width * 0.72f
        // Text fills half a row, capped at 12 dp.
        paint.textSize = (rowHeight * 0.5f).coerceAtMost(12f * resources.displayMetrics.density)
        WEAR_HEART_RATE_ZONE_COLORS.forEachIndexed { index, color ->
            val top = index * rowHeight
            // ascent is negative, so this centres the text vertically in the row.
            val baseline = top + rowHeight / 2f - (paint.ascent() + paint.descent()) / 2f
            val active = index == activeZone
            paint.isFakeBoldText = active
            paint.color = if (active) color else Color.WHITE
            // Alpha is set after the colour because setColor also replaces alpha. Other rows are
            // dimmed only while some zone is active.
            paint.alpha = if (active || activeZone < 0) 255 else 170
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText("Z$index", 0f, baseline, paint)
            canvas.drawText(
                "${zoneMinimums.getOrNull(index) ?: "--"}-${zoneMaximums.getOrNull(index) ?: "--"}",
                width * 0.14f,
                baseline,
                paint,
            )
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(formatZoneDuration(zoneDurationsMs[index]), width.toFloat(), baseline, paint)

            val barTop = top + rowHeight * 0.3f
            val barBottom = top + rowHeight * 0.7f
            paint.color = Color.rgb(40, 48, 58)
            canvas.drawRect(barLeft, barTop, barRight, barBottom, paint)
            // Example: 30 000 ms of 120 000 ms fills a quarter of the bar.
            val share = if (totalDurationMs > 0) zoneDurationsMs[index].toFloat() / totalDurationMs else 0f
            paint.color = color
            // Set after the colour for the same reason as above.
            paint.alpha = if (active) 255 else 200
            canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft) * share, barBottom, paint)
        }
    }

    /**
     * mm:ss, or h:mm:ss from an hour on.
     */
    private fun formatZoneDuration(durationMs: Long): String {
        // Negative durations show as 00:00. Examples: 65 000 ms gives 01:05; 3 725 000 ms gives
        // 1:02:05.
        val totalSeconds = durationMs.coerceAtLeast(0L) / 1_000
        val hours = totalSeconds / 3_600
        return if (hours > 0) String.format("%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60)
        else String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
