/*
 * Carries a callback's target, its src and dst strings, and a Lang.
 */
package io.selmelor.wovnkt

data class WovnCallbackParameters(
    val target: Any,
    val src: String,
    val dst: String,
    val lang: Lang
)
