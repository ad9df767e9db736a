/*
 * A header bar that shows one icon and one line of text describing a point in a match, with a
 * background color. Callers set values through chained setters that only store them, then call
 * build(), which picks the background color, chooses the header text from the time and period
 * fields (or a date made from createdAt) and fills both child views. Setters never redraw, so
 * build() must follow any change. The fields are written into a Bundle on save and read back on
 * restore, and restore calls build() to redraw.
 */
package im.arena.header

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import im.arena.commons.load
import im.arena.commons.moments
import im.arena.commons.visible
import java.util.Date

@Keep
class Header @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var iconUrl: String? = null
    /**
     * Always resolved in fillHeader: shown on its own when there is no URL, and otherwise handed
     * to load together with the URL.
     */
    private var iconDrawable: Int = R.drawable.header_shape_dot
    private  var periodName: String? = null
    private  var period: String? = null
    private  var periodTimeFormat: String? = null
    /**
     * Int.MAX_VALUE means "not set" for time, timeSec and matchTime. The setters turn null into it
     * and buildHeaderText compares against it, so a real value of Int.MAX_VALUE reads as absent.
     */
    private var time: Int = Int.MAX_VALUE
    private var timeSec: Int = Int.MAX_VALUE
    private var matchTime: Int = Int.MAX_VALUE
    /**
     * Read only when period is null or empty; it becomes a Date, so it counts milliseconds since
     * the epoch.
     */
    private var createdAt: Long = 0L
    /**
     * Parsed by Color.parseColor in buildBackgroundColor, except that null, empty or "transparent"
     * in any letter case all give white.
     */
    private var color: String? = null

    init {
        // Inflating with this as the root attaches the layout's views here, so findViewById in
        // fillHeader can reach them.
        inflate(context, R.layout.header, this)
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    override fun onSaveInstanceState(): Bundle {
        val bundle = Bundle()
        // The parent's own state is stored under its own key beside the fields, so
        // onRestoreInstanceState can pass it back to super.
        bundle.putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        bundle.putString(INSTANCE_STATE_ICON_URL, iconUrl)
        bundle.putString(INSTANCE_STATE_PERIOD_NAME, periodName)
        bundle.putString(INSTANCE_STATE_PERIOD, period)
        bundle.putString(INSTANCE_STATE_PERIOD_TIME_FORMAT, periodTimeFormat)
        bundle.putInt(INSTANCE_STATE_ICON_DRAWABLE, iconDrawable)
        bundle.putInt(INSTANCE_STATE_TIME, time)
        bundle.putInt(INSTANCE_STATE_TIME_SEC, timeSec)
        bundle.putInt(INSTANCE_STATE_MATCH_TIME, matchTime)
        bundle.putLong(INSTANCE_STATE_CREATED_AT, createdAt)
        bundle.putString(INSTANCE_STATE_COLOR, color)
        return bundle
    }

    /**
     * The Bundle checked here is the one built by onSaveInstanceState. For any other state the
     * fields stay as they are and super is not called, but build() still runs and redraws from the
     * current fields.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            iconUrl = state.getString(INSTANCE_STATE_ICON_URL)
            periodName = state.getString(INSTANCE_STATE_PERIOD_NAME)
            period = state.getString(INSTANCE_STATE_PERIOD)
            time = state.getInt(INSTANCE_STATE_TIME)
            iconDrawable = state.getInt(INSTANCE_STATE_ICON_DRAWABLE)
            timeSec = state.getInt(INSTANCE_STATE_TIME_SEC)
            matchTime = state.getInt(INSTANCE_STATE_MATCH_TIME)
            periodTimeFormat = state.getString(INSTANCE_STATE_PERIOD_TIME_FORMAT)
            createdAt = state.getLong(INSTANCE_STATE_CREATED_AT)
            color = state.getString(INSTANCE_STATE_COLOR)
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
        build()
    }

    /**
     * Each setter stores a value and returns this so calls can be chained; the view shows nothing
     * new until build() is called.
     */
    fun iconUrl(iconUrl: String?): Header {
        this.iconUrl = iconUrl
        return this
    }

    fun iconDrawable(@DrawableRes iconDrawable: Int): Header {
        this.iconDrawable = iconDrawable
        return this
    }

    fun periodName(periodName: String?): Header {
        this.periodName = periodName
        return this
    }

    fun period(period: String?): Header {
        this.period = period
        return this
    }

    /**
     * A null time is stored as Int.MAX_VALUE, the same value the field starts with.
     */
    fun time(time: Int?): Header {
        this.time = time ?: Int.MAX_VALUE
        return this
    }

    fun timeSec(timeSec: Int?): Header {
        this.timeSec = timeSec ?: Int.MAX_VALUE
        return this
    }

    fun periodTimeFormat(periodTimeFormat: String?): Header {
        this.periodTimeFormat = periodTimeFormat
        return this
    }

    fun matchTime(matchTime: Int?): Header {
        this.matchTime = matchTime ?: Int.MAX_VALUE
        return this
    }

    fun createdAt(createdAt: Long): Header {
        this.createdAt = createdAt
        return this
    }

    fun color(color: String?): Header {
        this.color = color
        return this
    }

    @ColorInt
    private fun buildBackgroundColor(color: String?): Int {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, for example
        // "red!", and that exception leaves build().
        return when {
            !color.isNullOrEmpty() ->
            if (color.toLowerCase() == TRANSPARENT)
                ContextCompat.getColor(context, android.R.color.white)
            else
                Color.parseColor(color)
            else ->
                ContextCompat.getColor(context, android.R.color.white)
        }
    }

    /**
     * The background is set before the text and icon; the text comes from buildHeaderText using
     * the fields as they stand at this call.
     */
    fun build() {
        setBackgroundColor(buildBackgroundColor(color))
        fillHeader(iconUrl, iconDrawable, buildHeaderText(time, matchTime, timeSec, createdAt, periodTimeFormat, period, periodName))
    }

    private fun fillHeader(iconUrl: String?, iconDrawable: Int, headerText: String?) {
        val drawable = ContextCompat.getDrawable(context, iconDrawable)

        findViewById<AppCompatImageView>(R.id.header_image_view_header_icon)
            .apply {
                when {
                    // An empty URL counts the same as null, so the resource drawable is shown
                    // directly.
                    iconUrl.isNullOrEmpty() -> setImageDrawable(drawable)
                    else -> load(iconUrl, drawable)
                }
            }.visible()

        findViewById<AppCompatTextView>(R.id.header_text_view_header_title)
            .apply {
                text = headerText
            }.visible()
    }

    private fun buildHeaderText(
        time: Int,
        matchTime: Int,
        timeSec: Int,
        createdAt: Long,
        periodTimeFormat: String?,
        period: String?,
        periodName: String?
    ): String? {
        return when {
            // Time is shown only together with a period, so a time with no period falls through to
            // the date branch. Example: time 45, matchTime 90, format "continuous", timeSec unset
            // gives the time-period-name string with 90; with any other format it gets 45.
            time != Int.MAX_VALUE && !period.isNullOrEmpty() ->
                when {
                    // The continuous rule that picks matchTime over time applies in both branches;
                    // only the format string and the extra timeSec argument differ.
                    timeSec != Int.MAX_VALUE ->
                        context.getString(
                            R.string.header_text_view_time_timesec_period_period_name,
                            if (periodTimeFormat == CONTINUOUS && matchTime != Int.MAX_VALUE) matchTime else time,
                            timeSec,
                            period,
                            periodName
                        )
                    else ->
                        context.getString(
                            R.string.header_text_view_time_period_period_name,
                            if (periodTimeFormat == CONTINUOUS && matchTime != Int.MAX_VALUE) matchTime else time,
                            period,
                            periodName
                        )
                }
            // Reached when period is set but time is unset, so only the period and its name are
            // shown.
            !period.isNullOrEmpty() ->
                context.getString(R.string.header_text_view_period_period_name, period, periodName)
            else ->
                Date(createdAt).moments(context, "MMM", "dd", "HH:mm")
        }
    }

    /**
     * The Bundle keys must stay the same between saving and restoring or the fields come back as
     * null or 0. CONTINUOUS is compared with periodTimeFormat exactly, letter case included, while
     * TRANSPARENT is compared with a lower-cased color.
     */
    companion object {
        private const val TRANSPARENT = "transparent"
        private const val CONTINUOUS = "continuous"

        private const val INSTANCE_STATE_KEY = "instanceState"

        private const val INSTANCE_STATE_ICON_URL = "instanceStateIconUrl"

        private const val INSTANCE_STATE_ICON_DRAWABLE = "instanceStateIconDrawable"

        private const val INSTANCE_STATE_PERIOD = "instanceStatePeriod"

        private const val INSTANCE_STATE_PERIOD_NAME = "instanceStatePeriodName"

        private const val INSTANCE_STATE_PERIOD_TIME_FORMAT = "instanceStatePeriodTimeFormat"

        private const val INSTANCE_STATE_TIME = "instanceStateTime"
        private const val INSTANCE_STATE_TIME_SEC = "instanceStateTimeSec"

        private const val INSTANCE_STATE_MATCH_TIME = "instanceStateMatchTime"

        private const val INSTANCE_STATE_CREATED_AT = "instanceStateCreatedAt"

        private const val INSTANCE_STATE_COLOR = "instanceStateColor"
    }
}
