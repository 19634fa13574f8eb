// Small shared helpers.
package utils

import java.util.UUID

object Utils {
    /** A new unique reference for an object the user creates (a custom routine). */
    fun generateReference(): String = UUID.randomUUID().toString()
}
