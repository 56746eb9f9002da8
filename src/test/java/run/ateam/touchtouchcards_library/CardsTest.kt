/*
 * Checks that Cards.init reads the deck shipped in the app's assets, after which Cards.size and
 * Cards.get serve its cards. Each test calls init itself. The later tests pass a ContextWrapper
 * that changes only the package name or only the asset manager, to see how colour lookup and a
 * missing deck are handled.
 */
package run.ateam.touchtouchcards_library

import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the deck through size and get by index, so it shows whatever the last init loaded.
     */
    private fun deck() = (0 until Cards.size()).map { Cards.get(it) }

    /**
     * getIdentifier gives 0 for a name with no resource, which is why the checks below test for an
     * id above 0.
     */
    private fun stringId(name: String) = app.resources.getIdentifier(name, "string", app.packageName)

    @Test
    fun initLoadsEveryCardOfTheShippedDeckWithItsDefaults() {
        Cards.init(app)
        val cards = deck().associateBy { it.id }
        assertEquals(4, Cards.size())
        assertEquals(setOf("answer_tokyo_tower", "answer_moon", "answer_mount_fuji", "answer_sun"), cards.keys)
        assertEquals("wiki_moon", cards.getValue("answer_moon").wiki)
        assertEquals("", cards.getValue("answer_sun").wiki)

        // Keyed by src, so these checks assume no two hints share a file name; with a duplicate,
        // only the last would be kept.
        val hints = cards.values.flatMap { it.hints }.associateBy { it.src }
        assertEquals(HintType.IMAGE, hints.getValue("moon.png").type)
        assertEquals("", hints.getValue("moon.png").cc)
        assertEquals("Placeholder art", hints.getValue("mount_fuji.png").cc)
        assertEquals(Color.parseColor("#87CEEB"), hints.getValue("tokyo_tower.png").backgroundColor)
        assertEquals(Color.WHITE, hints.getValue("mount_fuji.png").backgroundColor)
        assertEquals(Color.BLACK, hints.getValue("moon.png").backgroundColor)
    }

    @Test
    fun theDeckNamesShippedStringsAndImages() {
        Cards.init(app)
        deck().forEach { card ->
            assertTrue(card.id, stringId(card.id) > 0)
            if (card.wiki.isNotEmpty()) assertTrue(app.getString(stringId(card.wiki)).startsWith("https://"))
            card.hints.forEach { hint ->
                when (hint.type) {
                    HintType.TEXT -> assertTrue(hint.src, stringId(hint.src) > 0)
                    // open throws if the asset is missing, which fails the test; close only
                    // releases the stream.
                    HintType.IMAGE -> app.assets.open(hint.src).close()
                }
            }
        }
        assertEquals("Tokyo Tower", app.getString(stringId("answer_tokyo_tower")))
    }

    @Test
    fun aColourNameThatNamesNoColourResourceGivesBlack() {
        // Only the package name changes, so lookups by name against it find no resources, and
        // every hint's colour is expected to come out black.
        Cards.init(object : ContextWrapper(app) {
            override fun getPackageName() = "no.such.package"
        })
        assertEquals(setOf(Color.BLACK), deck().flatMap { it.hints }.map { it.backgroundColor }.toSet())
    }

    @Test
    fun initDiesWithoutADeck() {
        val noDeck = object : ContextWrapper(app) {
            // The system asset manager does not hold the app's deck, so init has nothing to read.
            override fun getAssets() = Resources.getSystem().assets
        }
        // assertThrows returns the exception it caught, and its message must be exactly die.
        assertEquals("die", assertThrows(Exception::class.java) { Cards.init(noDeck) }.message)
    }
}
