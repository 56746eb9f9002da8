/*
 * One quiz card: answer resource name, wiki key and ordered hints.
 */
package run.ateam.touchtouchcards_library

data class Card(
        val id: String,
        val wiki: String,
        val hints: List<Hint>
)
