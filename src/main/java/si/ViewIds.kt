// The view ids the screens look up, each entry its R.id.
package si

import me.brinelin.calisteniapp.R

object ViewIds {
    val chipTextView = R.id.chipTextView
    val title = R.id.title
    val subtitle = R.id.subtitle
    val checkBackground = R.id.checkBackground
    val checkIcon = R.id.checkIcon
}
