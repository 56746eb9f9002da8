/*
 * Lists the two kinds a Hint can be: IMAGE or TEXT.
 */
package run.ateam.touchtouchcards_library

enum class HintType {
    IMAGE, TEXT
}
