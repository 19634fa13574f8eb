// The styled attribute sets that the custom views read, each entry its R.styleable array.
package res

import me.brinelin.calisteniapp.R

object Styleable {
    val ITCheckableChip: IntArray = R.styleable.ITCheckableChip
    val SimpleCheckCardView: IntArray = R.styleable.SimpleCheckCardView
    val IntroVideoView: IntArray = R.styleable.IntroVideoView
}
