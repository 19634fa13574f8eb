// The notification channels the app posts on.
package utils

object NotificationChannels {
    private const val DEFAULT_CHANNEL_ID = "default"

    fun defaultChannelId(): String = DEFAULT_CHANNEL_ID
}
