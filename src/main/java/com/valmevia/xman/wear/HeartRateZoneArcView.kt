/*
 * Draws a heart-rate zone gauge: an outer arc split into one segment per zone colour, an inner
 * ring showing each zone's share of recorded time, separators with threshold labels, and a dot
 * marking the current bpm inside the active zone. Zone bounds come either from max and resting
 * heart rate through heartRateZones or from explicit minimum and maximum arrays, and an empty
 * zoneMinimums selects the first source. The setters store state and call invalidate, then onDraw
 * reads it, with helper draws sharing one Paint whose style and cap they put back.
 * heartRateZoneIndex maps a bpm to a zone index and clamps values outside every range.
 */
package com.valmevia.xman.wear

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class HeartRateZoneArcView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private var maxHeartRate = DEFAULT_MAX_HEART_RATE
    private var restingHeartRate: Int? = null
    private var heartRateBpm: Int? = null
    private var thresholdLabelsVisible: Boolean = true
    /**
     * Sized to the colour count so each duration index lines up with an arc segment.
     */
    private var zoneDurationsMs: LongArray = LongArray(WEAR_HEART_RATE_ZONE_COLORS.size)
    private var totalDurationMs: Long = 0L

    /**
     * Empty arrays mean zones are derived from maxHeartRate and restingHeartRate; each
     * setHeartRate overload switches between the two modes.
     */
    private var zoneMinimums = intArrayOf()
    private var zoneMaximums = intArrayOf()
    fun setDurations(durationsMs: LongArray,totalDurationMs:Long){
        // copyOf pads with zeros or truncates to the zone count. The total is raised to at least
        // the sum so no zone's fraction exceeds 1: durations 60000 and 30000 with total 50000 give
        // total 90000 and fractions 0.67 and 0.33.
        zoneDurationsMs=durationsMs.copyOf(WEAR_HEART_RATE_ZONE_COLORS.size)
        this.totalDurationMs=totalDurationMs.coerceAtLeast(zoneDurationsMs.sum());invalidate()
    }
    fun setHeartRate(heartRateBpm: Int?, maxHeartRate: Int, restingHeartRate: Int?) {
        this.heartRateBpm = heartRateBpm
        // Zero or negative maximums fall back to 190.
        this.maxHeartRate = maxHeartRate.takeIf { it > 0 } ?: DEFAULT_MAX_HEART_RATE
        this.restingHeartRate = restingHeartRate
        // Clearing must precede activeZoneIndex below, which branches on whether zoneMinimums is
        // empty.
        zoneMinimums = intArrayOf()
        zoneMaximums = intArrayOf()
        contentDescription = heartRateBpm?.let { "Heart-rate zone Z${activeZoneIndex()}" } ?: "Heart-rate zone unavailable"
        invalidate()
    }

    fun setHeartRate(heartRateBpm: Int?, zoneMinimums: IntArray, zoneMaximums: IntArray) {
        this.heartRateBpm = heartRateBpm
        // Copies keep later changes to the caller's arrays out of the drawn state.
        this.zoneMinimums = zoneMinimums.copyOf()
        this.zoneMaximums = zoneMaximums.copyOf()
        contentDescription = heartRateBpm?.let {
            "Heart-rate zone Z${activeZoneIndex()}"
        } ?: "Heart-rate zone unavailable"
        invalidate()
    }

    fun setThresholdLabelsVisible(visible: Boolean) {
        // Skips a redraw when nothing changes.
        if (thresholdLabelsVisible==visible) return
        thresholdLabelsVisible=visible
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val strokeWidth = 8f * density
        val inset = strokeWidth
        val bounds = RectF(inset, inset, width - inset, height - inset)
        // Inset twice, so the progress ring sits inside the zone arc.
        val progressBounds = RectF(inset*2, inset*2, width - inset*2, height - inset*2)
        val activeZone = activeZoneIndex()
        // With six colours and five gaps, (250 - 15) / 6 gives about 39.17 degrees per segment.
        val segmentSweep = (TOTAL_SWEEP - GAP_SWEEP * (WEAR_HEART_RATE_ZONE_COLORS.size - 1)) / WEAR_HEART_RATE_ZONE_COLORS.size
        WEAR_HEART_RATE_ZONE_COLORS.forEachIndexed { index, color ->
            val angle = START_ANGLE + index * (segmentSweep + GAP_SWEEP)
            // A grey track is drawn first, then the zone colour over it at the same angle.
            paint.color = Color.rgb(70, 78, 88)
            paint.alpha = 255
            paint.strokeWidth = strokeWidth
            canvas.drawArc(bounds, angle, segmentSweep, false, paint)

            paint.color = color
            // With no bpm every zone is half faded; otherwise only the active zone is opaque and
            // thicker.
            paint.alpha = if (heartRateBpm == null) 120 else if (index == activeZone) 255 else 65
            paint.strokeWidth = (if (index == activeZone && heartRateBpm != null) 7f else 2.5f) * density
            canvas.drawArc(bounds, angle, segmentSweep, false, paint)

            paint.color = Color.rgb(40,48,58);paint.alpha=230;paint.strokeWidth=4f*density
            canvas.drawArc(progressBounds,angle,segmentSweep,false,paint)
            // A zero total draws no progress; otherwise 30000 of 90000 fills a third of the
            // segment, about 13 degrees.
            val progress=if(totalDurationMs>0)zoneDurationsMs.getOrElse(index){0}.toFloat()/totalDurationMs else 0f
            if(progress>0f){paint.color=brighten(color);paint.alpha=255;paint.strokeWidth=5f*density;canvas.drawArc(progressBounds,angle,segmentSweep*progress.coerceIn(0f,1f),false,paint)}
        }
        drawZoneSeparators(canvas, bounds,progressBounds, segmentSweep, density); drawHeartRatePosition(canvas, bounds,activeZone, segmentSweep, density)
    }

    private fun drawZoneSeparators(canvas: Canvas, bounds: RectF,progressBounds:RectF, segmentSweep: Float, density: Float) {
        paint.style=Paint.Style.STROKE;paint.strokeCap=Paint.Cap.BUTT;paint.strokeWidth=1.5f*density;paint.color=Color.rgb(225,234,242);paint.alpha=255
        // Separators run from 4dp outside the zone arc to 9dp inside the progress ring.
        val outer=bounds.width()/2f+4f*density;val inner=progressBounds.width()/2f-9f*density;val cx=bounds.centerX();val cy=bounds.centerY()
        // The last separator closes the whole arc at its end angle
        for(i in 0..WEAR_HEART_RATE_ZONE_COLORS.size){val a=Math.toRadians((if(i==WEAR_HEART_RATE_ZONE_COLORS.size)START_ANGLE+TOTAL_SWEEP else START_ANGLE+i*(segmentSweep+GAP_SWEEP)-1.5f).toDouble());canvas.drawLine(cx+inner*cos(a).toFloat(),cy+inner*sin(a).toFloat(),cx+outer*cos(a).toFloat(),cy+outer*sin(a).toFloat(),paint)}
        // Labels are the zone lower bounds from whichever zone source is active.
        val labels=if(zoneMinimums.isEmpty())heartRateZones(maxHeartRate,restingHeartRate).map{it.minBpm} else zoneMinimums.toList()
        // Without labels, the round cap is restored here, because the restore at the end is
        // skipped.
        if(!thresholdLabelsVisible)
        { paint.strokeCap=Paint.Cap.ROUND; return }

        // The loop starts at 1, so only thresholds between zones are labelled, and it stops at the
        // colour count. Text sits 9dp inside the separators and is centred vertically using ascent
        // and descent.
        paint.style=Paint.Style.FILL;paint.textAlign=Paint.Align.CENTER;paint.isFakeBoldText=true;paint.textSize=7.5f*density;paint.color=Color.WHITE
        // Labels near the top of the arc are shifted sideways so they don't overlap
        for(i in 1 until labels.size.coerceAtMost(WEAR_HEART_RATE_ZONE_COLORS.size)){val a=Math.toRadians((START_ANGLE+i*(segmentSweep+GAP_SWEEP)-1.5f).toDouble());val x=cx+(inner-9f*density)*cos(a).toFloat()+(if(sin(a).toFloat()<-.9f)32f*density else 0f);val y=cy+(inner-9f*density)*sin(a).toFloat()-(paint.ascent()+paint.descent())/2f;canvas.drawText(labels[i].toString(),x,y,paint)}
        paint.style=Paint.Style.STROKE;paint.strokeCap=Paint.Cap.ROUND
    }
    /**
     * Moves each channel 42% of the way toward 255: a channel of 60 becomes 60 + 195 * 0.42 = 141.
     */
    private fun brighten(c:Int)=Color.rgb((Color.red(c)+(255-Color.red(c))*.42f).toInt(),(Color.green(c)+(255-Color.green(c))*.42f).toInt(),(Color.blue(c)+(255-Color.blue(c))*.42f).toInt())

    private fun drawHeartRatePosition(canvas: Canvas, bounds: RectF, active: Int, segmentSweep: Float, density: Float) {
        // No dot without a bpm, and none when the zone index is -1.
        val bpm = heartRateBpm ?: return
        if (active !in WEAR_HEART_RATE_ZONE_COLORS.indices) return
        val zones = if (zoneMinimums.isEmpty()) heartRateZones(maxHeartRate, restingHeartRate) else emptyList()
        val minimum = zoneMinimums.getOrNull(active) ?: zones.getOrNull(active)?.minBpm ?: return
        val maximum = zoneMaximums.getOrNull(active) ?: zones.getOrNull(active)?.maxBpm ?: return
        // For a zone of 120 to 140 and 130 bpm the fraction is 0.5. The divisor is at least 1, so
        // equal bounds never divide by zero.
        val fraction = ((bpm - minimum).toFloat() / (maximum - minimum).coerceAtLeast(1))
            .coerceIn(0f, 1f)
        val angle = Math.toRadians(
            (START_ANGLE + active * (segmentSweep + GAP_SWEEP) + segmentSweep * fraction).toDouble(),
        )
        // Places the dot on the zone arc's ellipse at the computed angle.
        val cx = bounds.centerX() + bounds.width() / 2f * cos(angle).toFloat()
        val cy = bounds.centerY() + bounds.height() / 2f * sin(angle).toFloat()
        // A black disc under a smaller white one.
        paint.style = Paint.Style.FILL; paint.color = Color.BLACK; paint.alpha = 235
        canvas.drawCircle(cx, cy, 6f * density, paint)
        paint.color = Color.WHITE; paint.alpha = 255; canvas.drawCircle(cx, cy, 3.8f * density, paint)
        paint.style = Paint.Style.STROKE
    }

    private fun activeZoneIndex(): Int =
        if (zoneMinimums.isEmpty()) heartRateZoneIndex(heartRateBpm, maxHeartRate, restingHeartRate)
        else heartRateZoneIndex(heartRateBpm, zoneMinimums, zoneMaximums)

    private companion object {
        const val DEFAULT_MAX_HEART_RATE = 190
        // Angles are in degrees clockwise from three o'clock, as drawArc uses. The arc runs from
        // 145 to 395 (that is, 35), leaving the gap at the bottom.
        const val START_ANGLE = 145f
        const val TOTAL_SWEEP = 250f
        const val GAP_SWEEP = 3f
    }
}

/**
 * Converts derived zones into the array form so both overloads share one matching rule.
 */
fun heartRateZoneIndex(bpm: Int?, maxHeartRate: Int, restingHeartRate: Int?): Int =
    heartRateZones(maxHeartRate, restingHeartRate).let { zones ->
        heartRateZoneIndex(bpm, zones.map { it.minBpm }.toIntArray(), zones.map { it.maxBpm }.toIntArray())
    }

fun heartRateZoneIndex(bpm: Int?, zoneMinimums: IntArray, zoneMaximums: IntArray): Int =
    bpm?.let { value ->
        if (zoneMinimums.size != zoneMaximums.size || zoneMinimums.isEmpty()) return@let -1
        // Picks the first zone whose inclusive range holds the value. A value below the first
        // minimum maps to 0, and any other unmatched value maps to the last index: with minimums
        // 100 and 120, maximums 119 and 140, 90 gives 0 and 150 gives 1.
        zoneMinimums.indices.firstOrNull { index -> value in zoneMinimums[index]..zoneMaximums[index] }
            ?: if (value < zoneMinimums[0]) 0 else zoneMinimums.lastIndex
    } ?: -1

/**
 * The order gives the zone index, and the size sets the segment count.
 */
val WEAR_HEART_RATE_ZONE_COLORS = intArrayOf(
    Color.rgb(170, 190, 215),
    Color.rgb(60, 145, 245),
    Color.rgb(45, 195, 125),
    Color.rgb(245, 210, 65),
    Color.rgb(245, 135, 45), Color.rgb(235, 70, 80),
)
