/*
 * Robolectric tests for the Header view. Each test chains setters, calls build(), and then reads
 * the title text, background colour and icon through small helpers that look up child views by id.
 * A local HTTP server feeds the icon loader, and the test drains the main looper so that posted
 * bitmaps reach the view. Further tests cover saving and restoring view state, and the date
 * formatting from moments.
 */
package im.arena.header

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import im.arena.commons.moments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HeaderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Forcing UTC before each test keeps formatted dates such as Sep 13 12:26 the same whatever
     * the host zone is.
     */
    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    /**
     * apply returns the header itself, so a built header can be passed straight to an assertion.
     */
    private fun built(header: Header) = header.apply { build() }

    private fun Header.title() = findViewById<TextView>(R.id.header_text_view_header_title).text.toString()

    private fun Header.icon() = findViewById<ImageView>(R.id.header_image_view_header_icon)

    /**
     * The cast throws if the background is not a ColorDrawable.
     */
    private fun Header.background() = (background as ColorDrawable).color

    /**
     * The icon is compared by the resource id its drawable was created from, not by pixels.
     */
    private fun Header.iconRes() = shadowOf(icon().drawable).createdFromResId

    @Test
    fun titleFollowsTimePeriodAndCreatedAt() {
        // With timeSec the title shows 45:07, and without it 45'. When createdAt is set, the title
        // shows the date instead of the time.
        val header = built(Header(context).time(45).timeSec(7).period("1T").periodName("Half"))
        assertEquals("45:07 1T Half", header.title())
        assertEquals(View.VISIBLE, header.findViewById<TextView>(R.id.header_text_view_header_title).visibility)
        assertEquals("45' 2T Half", built(Header(context).time(45).period("2T").periodName("Half")).title())
        // The same header is built twice, so only the exact casing of the format string decides
        // whether matchTime 90 replaces time 45.
        val continuous = Header(context).time(45).matchTime(90).period("2T").periodName("Half")
        assertEquals("90' 2T Half", built(continuous.periodTimeFormat("continuous")).title())
        assertEquals("45' 2T Half", built(continuous.periodTimeFormat("Continuous")).title())
        assertEquals("HT Break", built(Header(context).period("HT").periodName("Break")).title())
        assertEquals("Sep 13 12:26", built(Header(context).time(45).createdAt(1600000000000L)).title())
    }

    @Test
    fun backgroundIsTheColourOrWhite() {
        assertEquals(Color.RED, built(Header(context).color("#FF0000")).background())
        // Any casing of transparent, an empty string or null all fall back to white.
        for (color in listOf("TransParent", "", null)) {
            assertEquals(Color.WHITE, built(Header(context).color(color)).background())
        }
    }

    @Test
    fun iconShowsDrawableThenServedImage() {
        // A 3 by 2 PNG is encoded in memory, so a width of 3 later shows that the served bytes
        // were decoded.
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val failed = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/icon.png") { it.sendResponseHeaders(200, image.size().toLong()); it.responseBody.use { body -> image.writeTo(body) } }
        // A 404 with length -1 sends no body, so the loader's stream fails and its result is null.
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close(); failed.countDown() }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            assertEquals(R.drawable.header_shape_dot, built(Header(context)).iconRes())

            val missing = built(Header(context).iconUrl("$url/missing"))
            assertTrue(failed.await(5, TimeUnit.SECONDS))
            // The sleep lets the worker thread finish after the server has answered. Idling then
            // runs anything posted, and the placeholder must still be shown.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.drawable.header_shape_dot, missing.iconRes())

            val served = built(Header(context).iconUrl("$url/icon.png")).icon()
            // Polls up to 500 times at 10 ms each, roughly 5 seconds, idling the main looper so
            // the posted setImageBitmap can run.
            repeat(500) {
                if (served.drawable !is BitmapDrawable) {
                    Thread.sleep(10)
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            assertEquals(3, (served.drawable as BitmapDrawable).bitmap.width)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun restoredHeaderShowsSavedValues() {
        val saved = built(Header(context).time(45).timeSec(7).matchTime(90).periodTimeFormat("continuous")
            .period("1T").periodName("Half").color("#FF0000").iconDrawable(android.R.drawable.star_on))
        // Hierarchy state is keyed by view id, so both headers use id 7.
        saved.id = 7
        val state = SparseArray<Parcelable>()
        saved.saveHierarchyState(state)

        // The restored header is never built, so its title 90:07, red background and star icon can
        // only come from the saved state.
        val restored = Header(context).apply { id = 7 }
        restored.restoreHierarchyState(state)
        assertEquals("90:07 1T Half", restored.title())
        assertEquals(Color.RED, restored.background())
        assertEquals(android.R.drawable.star_on, restored.iconRes())
    }

    @Test
    fun momentsShowsHourAloneForToday() {
        // The Robolectric clock supplies today's time, and %tR is the 24-hour HH:mm form.
        val today = Date(ShadowSystem.currentTimeMillis())
        assertEquals(String.format("%tR", today), today.moments(context, "MMM", "dd", "HH:mm"))
        assertEquals("Sep 13 12:26", Date(1600000000000L).moments(context, "MMM", "dd", "HH:mm"))
    }
}
