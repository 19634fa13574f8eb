package models

/** A routine's mode; value is the tag stored in Routine.categories (none for Normal). */
enum class RoutineMode(val value: String) {
    Normal("normal"), Tabata("tabata"), Emom("emom"), Hiit("hiit")
}
