/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push host is not here, so
 * nothing calls it but a test or the start command, which hand it a RemoteMessage or a new token.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
