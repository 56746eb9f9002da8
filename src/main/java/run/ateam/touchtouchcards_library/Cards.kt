/*
 * Loads the card deck from the insert.json asset in random order and hands out cards by position.
 * init must run before size or get, because the list is lateinit. Parsing builds each Card and its
 * Hints from a JSON array; any exception stops it, and the cards read so far are kept.
 */
package run.ateam.touchtouchcards_library

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.Log

import com.google.gson.JsonParser

import org.apache.commons.io.IOUtils

const val INSERT_JSON = "insert.json"

object Cards {
    private val tag = Cards::class.java.simpleName

    private lateinit var cards: List<Card>

    fun init(ctx: Context) {
        // A new shuffle on every init, so a position can map to a different card after each call;
        // an empty result throws.
        cards = createCards(ctx).shuffled()
        if (cards.isEmpty()) {
            // 何か問題あり
            throw Exception("die")
        }
    }

    fun size() = cards.size

    fun get(position: Int): Card {
        return cards[position]
    }

    private fun createCards(ctx: Context): List<Card> {
        val cardList = ArrayList<Card>()

        try {
            val insertStream = ctx.assets.open(INSERT_JSON)
            val insertStr = IOUtils.toString(insertStream, "UTF-8")
            val element = JsonParser().parse(insertStr)
            val root = element.asJsonArray
            root.forEach { card ->
                val cardObj = card.asJsonObject
                // A missing id or hints key throws and ends parsing; wiki, cc and background_color
                // have defaults.
                val id = cardObj["id"].asString
                val wiki = cardObj["wiki"]?.asString ?: ""
                val hints = cardObj["hints"].asJsonArray
                val hintList = ArrayList<Hint>()
                hints.forEach { hint ->
                    val hintObj = hint.asJsonObject
                    // valueOf throws for any type name that is not a HintType constant.
                    val type = HintType.valueOf(hintObj["type"].asString)
                    val src = hintObj["src"].asString
                    val cc  = hintObj["cc"]?.asString ?: ""
                    // Names a color resource, by default the one called black; if nothing matches,
                    // Color.BLACK is used.
                    val backgroundColorStr = hintObj["background_color"]?.asString ?: "black"
                    val backgroundColorId = ctx.resources.getIdentifier(backgroundColorStr, "color", ctx.packageName)
                    val color = if (backgroundColorId > 0) {
                        ContextCompat.getColor(ctx, backgroundColorId)
                    } else {
                        Color.BLACK
                    }
                    Log.d(tag, "hint : $src, $backgroundColorStr, $backgroundColorId, $color")
                    hintList.add(Hint(type, src, color, cc))
                }
                cardList.add(Card(
                        id,
                        wiki,
                        hintList))
            }
        } catch (e: Exception) {
            Log.e(tag, "parseJson: $e")
        }

        return cardList
    }
}
