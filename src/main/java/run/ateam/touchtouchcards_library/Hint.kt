/*
 * Bundles a hint's type, source string, background colour and cc as one value.
 */
package run.ateam.touchtouchcards_library

data class Hint (
        val type: HintType,
        val src: String,
        val backgroundColor: Int,
        val cc: String) {
}
