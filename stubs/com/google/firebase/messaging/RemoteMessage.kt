/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: read from the message Bundle under the
 * keys FCM uses ("from", "gcm.n.title", "gcm.n.body", "gcm.n.click_action"; the rest is data).
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val from: String?
        get() = bundle.getString("from")

    val data: MutableMap<String, String>
        get() = bundle.keySet()
            .filter { !it.startsWith("gcm.") && !it.startsWith("google.") && it != "from" && it != "collapse_key" && it != "message_type" }
            .associateWithTo(HashMap()) { bundle.get(it).toString() }

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith("gcm.n.") }) Notification(bundle) else null

    class Notification internal constructor(bundle: Bundle) {
        val title: String? = bundle.getString("gcm.n.title")
        val body: String? = bundle.getString("gcm.n.body")
        val clickAction: String? = bundle.getString("gcm.n.click_action")
    }
}
