// Where a routine comes from: a program's phase, a challenge's day, the user's own or the catalogue.
package utils

enum class RoutineType { Program, Challenge, CustomSession, Session }
