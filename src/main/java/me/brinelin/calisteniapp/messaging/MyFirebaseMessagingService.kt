/*
 * Receives Firebase Cloud Messaging events. When the registration token changes, it is stored
 * under the signed-in user's record in the realtime database. When a message with a notification
 * payload arrives, it becomes a local notification. onMessageReceived pulls the title, body and
 * click action from the payload and hands them, with the message's data map, to showNotification,
 * which builds an optional tap intent and posts the notification.
 */
package me.brinelin.calisteniapp.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import utils.NotificationChannels
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.mycoach.ChallengeDetailsActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "FIRMessagingService"

        private fun uploadToken(token: String) {
            saveFcmToken(token)
        }

        private fun saveFcmToken(token: String) {
            // With no signed-in user the token is dropped, since there is no uid to store it
            // under; otherwise it overwrites any earlier value at users/<uid>/fcmToken.
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val reference = FirebaseDatabase.getInstance().reference.child("users").child(
                    user.uid).child("fcmToken")
            reference.setValue(token)
        }
    }

    private fun showNotification(title: String, body : String, clickAction : String?, data : MutableMap<String,String>?) {
        var intent: Intent? = null
        // Only this click action gets a tap target, and it needs a challenge_reference entry in
        // the data map; if the map or that key is missing, no notification is shown at all.
        if(clickAction == "ChallengeDetailsActivity") {
            val reference = data?.get("challenge_reference") ?: return
            intent = ChallengeDetailsActivity.createIntent(this, reference)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }


        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, NotificationChannels.defaultChannelId())
                .setSmallIcon(R.drawable.ic_calisteniapp_vector_logo)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Without a matching click action there is no content intent, so tapping only dismisses
        // the notification through auto-cancel.
        intent?.let {
          notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_CANCEL_CURRENT))
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel the builder names must exist from Android O on, or nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(NotificationChannels.defaultChannelId(),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The fixed id 0 means each new message replaces the notification currently shown instead
        // of stacking beside it.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body)

            val title = remoteMessage.notification?.title ?: ""
            val body = remoteMessage.notification?.body ?: ""
            // A missing click action becomes an empty string, which never matches in
            // showNotification, so such messages are shown without a tap target.
            val clickAction = remoteMessage.notification?.clickAction ?: ""
            showNotification(title, body, clickAction, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        uploadToken(token)
    }

}
