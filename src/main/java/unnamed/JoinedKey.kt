/*
 * Pairs an Int with any value as a data-class key.
 */
package unnamed

data class JoinedKey(val left: Int, val right: Any?) {
    // Enum values hash by their ordinal
    override fun hashCode(): Int {
        val rightHash = when (right) {
            is Enum<*> -> right.ordinal
            null -> 0
            else -> right.hashCode()
        }
        // For example, left 2 and an enum of ordinal 1 give 2*31+1 = 63.
        return rightHash + left.hashCode() * 31
    }
}
