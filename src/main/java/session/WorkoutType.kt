// How a workout runs, told by a keyword in the routine's reference or categories.
package session

enum class WorkoutType(private val keyword: String) {
    Normal("normal"), SmartRoutine("smart"), Tabata("tabata"), Emom("emom"), Hiit("hiit"), InfiniteLaps("infinite");

    fun keyword() = keyword
}
