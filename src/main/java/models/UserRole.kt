package models

/** The signed-in user's role: ADMIN opens the admin screen. */
enum class UserRole { ADMIN, USER }
