package io.selmelor.wovnkt.text

private val replacementCharRegex = "\\ufffd".toRegex()
private val whitespaceRegex = "[\\n \\t\\u0020\\u0009\\u000C\\u200B\\u000D\\u000A]+".toRegex()
/**
 * This also strips no-break and other Unicode spaces at the ends, which the collapse step leaves
 * untouched inside the text.
 */
private val trimRegex =
    "^[\\s\\u00A0\\uFEFF\\u1680\\u180E\\u2000-\\u200A\\u202F\\u205F\\u3000]+|[\\s\\u00A0\\uFEFF\\u1680\\u180E\\u2000-\\u200A\\u202F\\u205F\\u3000]+\$".toRegex()

/**
 * U+FFFD is replaced with a backspace first, then whitespace runs collapse to one space, then the
 * ends are trimmed: "  a \n\t b  " becomes "a b".
 */
internal fun String.normalize(): String =
    replacementCharRegex.replace(this, "\b")
        .replace(whitespaceRegex, " ")
        .replace(trimRegex, "")
