/*
 * Bundles a text selection with its app and surroundings; book, paragraph, screen text and source
 * stay mutable.
 */
package com.belvoto.app

data class ReadingContext(
    val selection: String,
    val pkg: String?,
    val appLabel: String,
    var book: String,
    var paragraph: String = "",
    var screenText: String = "",
    var source: String = "无",
    val parentPath: String = "",
    val parentQuestion: String = "",
)
