// Stand-in for Play services wearable's Wearable/MessageClient: no watch is connected, so a sent
// message is only kept in the client's list of sent messages.
package com.google.android.gms.wearable

import android.content.Context

object Wearable {
    private val messageClient = MessageClient()

    @JvmStatic
    fun getMessageClient(context: Context): MessageClient = messageClient
}

class MessageClient {
    class Message(val nodeId: String, val path: String, val data: ByteArray?)

    val sent = mutableListOf<Message>()

    fun sendMessage(nodeId: String, path: String, data: ByteArray?): Int {
        synchronized(sent) { sent.add(Message(nodeId, path, data)) }
        return sent.size
    }
}
