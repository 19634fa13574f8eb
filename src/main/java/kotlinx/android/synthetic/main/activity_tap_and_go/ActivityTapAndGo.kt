/*
 * The synthetic view properties of activity_tap_and_go that TapAndGoActivity uses (Kotlin no
 * longer generates them): each one looks its view up by id.
 */
package kotlinx.android.synthetic.main.activity_tap_and_go

import android.app.Activity
import android.view.View
import androidx.cardview.widget.CardView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import me.brinelin.calisteniapp.R

val Activity.nextCard: CardView get() = findViewById(R.id.nextCard)
val Activity.progressBar: RoundCornerProgressBar get() = findViewById(R.id.progressBar)
val Activity.backButton: View get() = findViewById(R.id.backButton)
