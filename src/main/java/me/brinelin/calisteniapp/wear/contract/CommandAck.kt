package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable

/** The phone's answer to the watch for one command or health batch id. */
@Serializable
data class CommandAck(
    val id: String = "",
    val accepted: Boolean = false,
)
