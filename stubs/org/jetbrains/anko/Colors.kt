/* Stand-in for Anko's Int.withAlpha (Anko is not served): the colour with its alpha byte replaced. */
package org.jetbrains.anko

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xFF)
    return this and 0x00FFFFFF or (alpha shl 24)
}
