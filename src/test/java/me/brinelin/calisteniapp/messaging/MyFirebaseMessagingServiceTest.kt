/*
 * Robolectric tests that call the messaging service's callbacks directly and check what they leave
 * behind. One test builds a push message from a Bundle and checks the posted notification's
 * channel and the intent its tap would fire. The other signs a user up through the sign-up screen,
 * passes a new token to the service, runs the main looper and reads the token back from the
 * database under that user's id.
 */
package me.brinelin.calisteniapp.messaging

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.mycoach.ChallengeDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.NotificationChannels

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs its onCreate, so the callbacks below run on a
     * created service.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    @Test
    fun challengePushPostsANotificationThatOpensTheChallenge() {
        // The gcm.n.* keys fill the message's notification part (title, body, click action);
        // challenge_reference is a plain data entry that the test expects to reach the tap intent.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.title", "New challenge")
            putString("gcm.n.body", "Ten days of core")
            putString("gcm.n.click_action", "ChallengeDetailsActivity")
            putString("challenge_reference", "challenge-10-days")
        }))
        // Only this message's notification: another test's background work may post one late.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .single { shadowOf(it).contentTitle.toString() == "New challenge" }
        assertEquals(NotificationChannels.defaultChannelId(), notification.channelId)
        // savedIntent is the Intent the notification's PendingIntent would fire.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChallengeDetailsActivity::class.java.name, intent.component?.className)
        assertEquals("challenge-10-days", intent.getStringExtra("challenge_reference"))
    }

    @Test
    fun newTokenIsStoredUnderTheSignedInUser() {
        // Filling in and submitting the sign-up form is what gives FirebaseAuth a current user,
        // which the test reads after the token arrives.
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText("Ana")
            findViewById<EditText>(R.id.email).setText("ana@example.com")
            findViewById<Button>(R.id.button_create).performClick()
        }
        service.onNewToken("token-1")
        // This runs work posted to the main looper, so the token write is done before the database
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // get().result is read straight away, so the task must already be complete when this line
        // runs.
        assertEquals("token-1", FirebaseDatabase.getInstance().reference.child("users/$uid/fcmToken").get().result.value)
    }
}
