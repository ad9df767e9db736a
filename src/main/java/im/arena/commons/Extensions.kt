/*
 * Small view helpers: one makes a view visible, one loads a remote image into an ImageView on a
 * worker thread and hands the bitmap back to the main looper, and one formats a date with a
 * pattern chosen by whether it falls today.
 */
package im.arena.commons

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Shows the placeholder at once, then the image at url once it is fetched and decoded off the main
 * thread. When the fetch or the decoding fails, the placeholder stays.
 */
fun ImageView.load(url: String, placeholder: Drawable?) {
    setImageDrawable(placeholder)
    thread {
        val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        if (bitmap != null) {
            // setImageBitmap has to run on the UI thread, so the bitmap is posted to the main
            // looper, and a failed load posts nothing.
            Handler(Looper.getMainLooper()).post { setImageBitmap(bitmap) }
        }
    }
}

/**
 * A moment of today shows the hour pattern alone; any other day shows the month, day and hour
 * patterns joined by spaces, in the context's locale.
 */
fun Date.moments(context: Context, month: String, day: String, hour: String): String {
    val pattern = if (DateUtils.isToday(time)) hour else "$month $day $hour"
    // The first locale of the configuration sets month names, so patterns MMM, dd, HH:mm in UTC
    // give Sep 13 12:26 for 1600000000000L.
    return SimpleDateFormat(pattern, context.resources.configuration.locales[0]).format(this)
}
