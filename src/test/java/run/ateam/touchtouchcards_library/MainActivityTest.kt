/*
 * Drives MainActivity under Robolectric with a paused main looper, starting it each time from the
 * intent the splash screen fires. Tests act through taps and key events, then read visibility,
 * text and logcat. page finds a pager child by its laid-out offset, idle runs posted work, and
 * analytics events and ad loads are read back from what the FirebaseAnalytics and AdView classes
 * log. The cases cover the paging arrows, hint cycling, image and text hints, answer panels on
 * reused pages, the Wikipedia lookup, back handling and ad requests.
 */
package run.ateam.touchtouchcards_library

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both are set again by launch before every test.
     */
    private lateinit var main: MainActivity
    private lateinit var pager: ViewPager

    /** Starts the app as the launcher does: the splash, one second, then MainActivity. */
    @Before
    fun launch() {
        // Glide outlives a test; a load left pending by an earlier test would hold up this one's.
        Glide.tearDown()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the looper a full second, past the splash's wait, so that its start of
        // MainActivity is recorded.
        idle(1000)
        // Passing the splash's intent on gives MainActivity the same extras and flags the real
        // hand-off would.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        pager = main.findViewById(R.id.card_pager)
    }

    /**
     * Runs every task on the paused main looper that falls due within millis; with the default of
     * 0, only work already due runs.
     */
    private fun idle(millis: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /** The page at position, found where the pager lays it out. */
    private fun page(position: Int): View {
        idle()
        // Pages sit side by side at position times pager width, so with a width of 480, page 2 has
        // left 960. single fails if no child matches or several do. The idle call above lets
        // pending layout finish first.
        return pager.children().single { it.left == position * pager.width }
    }

    private fun <T : View> View.at(id: Int): T = findViewById(id)

    private fun View.click(id: Int) = at<View>(id).performClick()

    private fun string(name: String) = main.getString(main.resources.getIdentifier(name, "string", main.packageName))

    /**
     * The FirebaseAnalytics class logs each event as its name followed by item_id=value under this
     * tag, and ShadowLog keeps those lines for the test.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * Sends a key down and then a key up, as a real press does, so the activity sees the whole
     * press whichever event it acts on.
     */
    private fun back() {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun arrowsMoveOneCardAndHideAtEitherEnd() {
        val before = main.findViewById<View>(R.id.before_card_btn)
        val next = main.findViewById<View>(R.id.next_card_btn)
        // Reads both visibilities afresh on each call, so one lambda serves every step.
        val arrows = { listOf(before.visibility, next.visibility) }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), arrows())
        for (position in 1 until Cards.size()) {
            next.performClick()
            assertEquals(position, pager.currentItem)
            // The index label is 1-based: position 1 shows #2.
            assertEquals("#${position + 1}", main.findViewById<TextView>(R.id.card_idx).text.toString())
            // Past the off-screen limit, pages are built from destroyed pages' holders.
            assertEquals(string(Cards.get(position).id), page(position).at<TextView>(R.id.answer).text.toString())
        }
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), arrows())
        before.performClick()
        // One step back from the last card: with 4 cards, that is item 2.
        assertEquals(Cards.size() - 2, pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), arrows())
    }

    @Test
    fun aTapOnTheCardShowsTheNextHintWrappingAfterTheLast() {
        val page = page(0)
        val hints = Cards.get(0).hints.size
        val buttons = page.at<ViewGroup>(R.id.hint_layout).children()
        val indicators = { buttons.map { it.at<View>(R.id.card_hint_indicator).visibility } }
        // Expected indicator states: with 3 hints and current 1, this is INVISIBLE, VISIBLE,
        // INVISIBLE.
        val shown = { current: Int -> List(hints) { if (it == current) View.VISIBLE else View.INVISIBLE } }
        assertEquals((1..hints).map { "$it" }, buttons.map { it.at<TextView>(R.id.card_hint_idx_btn).text.toString() })
        assertEquals(shown(0), indicators())
        for (tap in 1..hints) {
            page.click(R.id.card_view)
            // On the last tap, tap equals hints, and the modulo wraps the expectation back to the
            // first hint.
            assertEquals(shown(tap % hints), indicators())
        }
        // Every tap on the card logs one view_item event with item id CLICK_IMAGE.
        assertEquals(List(hints) { "view_item item_id=CLICK_IMAGE" }, analytics().filter { it.startsWith("view_item") })
        // A hint's number button selects that hint directly, without cycling through the others.
        buttons.last().click(R.id.card_hint_idx_btn)
        assertEquals(shown(hints - 1), indicators())
    }

    @Test
    fun eachHintShowsItsImageOrItsText() {
        for (position in 0 until Cards.size()) {
            pager.currentItem = position
            val page = page(position)
            val buttons = page.at<ViewGroup>(R.id.hint_layout).children()
            Cards.get(position).hints.forEachIndexed { idx, hint ->
                buttons[idx].click(R.id.card_hint_idx_btn)
                val image = page.at<ImageView>(R.id.image_hint)
                val cc = page.at<TextView>(R.id.image_hint_cc)
                val text = page.at<TextView>(R.id.text_hint)
                if (hint.type == HintType.IMAGE) {
                    assertEquals(View.VISIBLE, page.at<View>(R.id.image_hint_layout).visibility)
                    assertEquals(View.GONE, text.visibility)
                    assertEquals(hint.backgroundColor, (image.background as ColorDrawable).color)
                    assertEquals(hint.cc, cc.text.toString())
                    // The caption colour contrasts with the background: black on a white
                    // background, white on any other.
                    assertEquals(if (hint.backgroundColor == Color.WHITE) Color.BLACK else Color.WHITE, cc.currentTextColor)
                    // Glide decodes off the main thread, then sets the image on it.
                    for (wait in 1..100) {
                        if (image.drawable != null) break
                        Thread.sleep(20)
                        idle()
                    }
                    assertNotNull(hint.src, image.drawable)
                } else {
                    assertEquals(View.GONE, page.at<View>(R.id.image_hint_layout).visibility)
                    assertEquals(View.VISIBLE, text.visibility)
                    assertEquals(string(hint.src), text.text.toString())
                }
            }
        }
    }

    @Test
    fun answerButtonTogglesTheAnswerAndARecycledPageOpensClosed() {
        val page = page(0)
        val panels = { listOf(page.at<View>(R.id.answer_layout).visibility, page.at<View>(R.id.answer_indicator).visibility) }
        page.click(R.id.answer_btn)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), panels())
        assertEquals(string(Cards.get(0).id), page.at<TextView>(R.id.answer).text.toString())
        page.click(R.id.answer_btn)
        assertEquals(listOf(View.GONE, View.INVISIBLE), panels())

        // Leaves the answer and the web view open, then moves two cards on. Page 0 then drops out
        // of the pages the pager keeps, and its views are reused.
        page.click(R.id.answer_btn)
        page.click(R.id.answer_help_btn)
        pager.currentItem = 1
        pager.currentItem = 2
        // Page 0 is destroyed and its holder now shows card 3.
        assertTrue(page === page(3))
        // A reused page must come back with its answer and web view closed, whatever state it was
        // left in.
        assertEquals(listOf(View.GONE, View.INVISIBLE), panels())
        assertEquals(View.GONE, page.at<View>(R.id.web_view_layout).visibility)
    }

    @Test
    fun helpButtonLooksTheAnswerUpOnWikipedia() {
        // The card with a wiki string opens that link. The others search by their answer text,
        // with spaces encoded as %20.
        val urls = mapOf(
                "answer_tokyo_tower" to "https://en.m.wikipedia.org/w/index.php?title=Tokyo%20Tower",
                "answer_moon" to "https://en.m.wikipedia.org/wiki/Moon",
                "answer_mount_fuji" to "https://en.m.wikipedia.org/w/index.php?title=Mount%20Fuji",
                "answer_sun" to "https://en.m.wikipedia.org/w/index.php?title=Sun")
        for (position in 0 until Cards.size()) {
            pager.currentItem = position
            val page = page(position)
            val webViewLayout = page.at<View>(R.id.web_view_layout)
            val webView = page.at<WebView>(R.id.web_view)
            val progress = page.at<View>(R.id.web_view_progress_bar)
            page.click(R.id.answer_help_btn)
            assertEquals(View.VISIBLE, webViewLayout.visibility)
            val url = shadowOf(webView).lastLoadedUrl
            assertEquals(urls[Cards.get(position).id], url)
            // The client's callbacks are called directly to drive the progress bar: it is shown on
            // start and hidden on finish.
            shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
            assertEquals(View.VISIBLE, progress.visibility)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            assertEquals(View.GONE, progress.visibility)
            page.click(R.id.web_view_close_btn)
            assertEquals(View.GONE, webViewLayout.visibility)
        }
        assertEquals(List(Cards.size()) { "view_item item_id=CLICK_WIKI" }, analytics().filter { it.startsWith("view_item") })
        // A title's & and + must not end the query or become a space.
        pager.currentItem = (0 until Cards.size()).first { Cards.get(it).wiki.isEmpty() }
        val page = page(pager.currentItem)
        page.at<TextView>(R.id.answer).text = "Q&A + more"
        page.click(R.id.answer_help_btn)
        // Expected encoding: & becomes %26, + becomes %2B and a space becomes %20.
        assertEquals("https://en.m.wikipedia.org/w/index.php?title=Q%26A%20%2B%20more", shadowOf(page.at<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun backClosesAnOpenWebViewWithoutAToast() {
        val page = page(0)
        page.click(R.id.answer_help_btn)
        back()
        assertEquals(View.GONE, page.at<View>(R.id.web_view_layout).visibility)
        // Closing the web view uses up the back press, so no exit toast is shown and the activity
        // stays open.
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        back()
        assertEquals(string("exit_app"), ShadowToast.getTextOfLatestToast())
        // MainActivity reads the wall clock, which Robolectric leaves running.
        Thread.sleep(2100)
        back()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        // This third press comes within two seconds of the second, so the activity finishes.
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun everyCardShownLoadsTheAdaptersOneAdRequest() {
        // Shows each later card in turn; the first is already shown.
        for (position in 1 until Cards.size()) pager.currentItem = position
        val loads = ShadowLog.getLogsForTag("AdView").map { it.msg }
        // Expects one ad load for each line the adapter logs under its tag.
        assertEquals(ShadowLog.getLogsForTag("RecycledPagerAdapter").size, loads.size)
        // The AdView class logs the request's default toString, so a single distinct message means
        // the same AdRequest object served every load.
        assertEquals(1, loads.toSet().size)
    }
}
