package models

/** The sharer's role when a routine link is built: a PARTNER's link carries their user id. */
enum class ShareRole { PARTNER, USER }
