/*
 * The muscle groups the tap and go wizard asks about. Each label is the name a routine lists in
 * its muscleGroups (the seed's names, and the labels custom routines store).
 */
package core

import androidx.annotation.StringRes
import me.brinelin.calisteniapp.R

enum class Muscle(@StringRes val label: Int) {
    CHEST(R.string.tap_and_go_muscle_chest),
    BACK(R.string.tap_and_go_muscle_back),
    SHOULDERS(R.string.tap_and_go_muscle_shoulders),
    BICEPS(R.string.tap_and_go_muscle_biceps),
    TRICEPS(R.string.tap_and_go_muscle_triceps),
    CORE(R.string.tap_and_go_muscle_core),
    LEGS(R.string.tap_and_go_muscle_legs),
    FULL_BODY(R.string.tap_and_go_muscle_full_body)
}
