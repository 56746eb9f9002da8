/*
 * Checks SplashActivity's launch path under Robolectric with a paused main looper. Creating it
 * loads the deck and logs app_open at once, and only after a second does it start MainActivity and
 * finish. A second case leaves the splash early and expects nothing to start.
 */
package run.ateam.touchtouchcards_library

import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.v4.view.ViewPager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun splashLoadsTheDeckThenOpensMainActivityOnItsFirstCard() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The deck must be loaded by the time setup returns.
        assertTrue(Cards.size() > 0)
        assertEquals(listOf("app_open item_id=SplashActivity"),
                ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
        // Nothing has started yet, because the hand-off waits on the looper.
        assertNull(shadowOf(splash).nextStartedActivity)

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with the three flags checks that all of them are set while allowing any others.
        assertEquals(flags, intent.flags and flags)
        assertTrue(splash.isFinishing)

        // MainActivity is built from the splash's intent, as the launch flow would deliver it.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val firstPage = main.findViewById<ViewPager>(R.id.card_pager).getChildAt(0)
        val answerId = main.resources.getIdentifier(Cards.get(0).id, "string", main.packageName)
        assertEquals(main.getString(answerId), firstPage.findViewById<TextView>(R.id.answer).text.toString())
        // The counter reads #1 for position 0.
        assertEquals("#1", main.findViewById<TextView>(R.id.card_idx).text.toString())
    }

    @Test
    fun leavingTheSplashWithinASecondOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Presses back and then runs the rest of the lifecycle, all before the one-second wait has
        // run.
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Nothing is started, even after the full second has passed.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
