/*
 * Seeds the random draw of the tap and go result: a fresh seed from the clock on each call, so
 * every draw may give another order.
 */
package core

object SeedProvider {
    fun seed(): Int = System.nanoTime().toInt()
}
