/*
 * Each .result is read straight after its call, which works only because these stubs hand back
 * tasks that are already complete. The real Firebase SDKs finish database, storage and
 * callable-function tasks later over the network, and Task.getResult throws IllegalStateException
 * while a task is still pending.
 */
package stubs

import android.os.Looper
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import me.brinelin.calisteniapp.R
import android.widget.EditText

// The in-process servers that the screens' jobs rest on: the database keeps what is written and
// answers from it; the cloud functions authorize an existing account and delete the caller's.
@RunWith(RobolectricTestRunner::class)
class FirebaseServersTest {

    @Before
    fun setUp() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    private fun signIn(name: String, email: String) {
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText(name)
            findViewById<EditText>(R.id.email).setText(email)
            findViewById<android.widget.Button>(R.id.button_create).performClick()
        }
    }

    @Test
    fun databaseKeepsWritesAndAnswersReadsListenersAndTransactions() {
        val user = FirebaseDatabase.getInstance().reference.child("users").child("u1")
        val seen = ArrayList<Any?>()
        user.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { seen.add(snapshot.child("score").value) }
            override fun onCancelled(error: DatabaseError) {}
        })
        user.child("displayName").setValue("Ana")
        user.updateChildren(mapOf("score" to 4, "photoURL" to "file:///p.jpeg"))
        user.child("score").runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                currentData.value = (currentData.getValue(Long::class.java) ?: 0L) + 1
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
        })
        shadowOf(Looper.getMainLooper()).idle()

        val kept = FirebaseDatabase.getInstance().getReference("users/u1").get().result
        assertEquals("Ana", kept.child("displayName").value)
        assertEquals(5L, kept.child("score").value)
        assertEquals(listOf(null, null, 4L, 4L, 5L), seen)

        user.removeValue()
        assertFalse(FirebaseDatabase.getInstance().reference.child("users").get().result.exists())
    }

    @Test
    fun authorizeUserWithEmailAnswersOkOnlyForAnExistingAccount() {
        signIn("Ana", "ana@example.com")
        val authorize = FirebaseFunctions.getInstance().getHttpsCallable("authorizeUserWithEmail")

        val unknown = authorize.call(hashMapOf("email" to "nobody@example.com", "date" to "2030-01-01")).result.data as Map<*, *>
        assertEquals("ERROR", unknown["status"])
        assertEquals("There is no user with email nobody@example.com", unknown["error"])

        val known = authorize.call(hashMapOf("email" to "ana@example.com", "date" to "2030-01-01")).result.data as Map<*, *>
        assertEquals("OK", known["status"])
        val uid = FirebaseAuth.getInstance().uid!!
        assertEquals("2030-01-01", FirebaseDatabase.getInstance().getReference("users/$uid/authorizedUntil").get().result.value)
    }

    @Test
    fun deleteMyAccountRemovesTheUsersDataAndSignsOut() {
        signIn("Ana", "ana@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseDatabase.getInstance().getReference("users/$uid/displayName").setValue("Ana")
        val photo = FirebaseStorage.getInstance().reference.child("usersDataUploaded/$uid/profilePhoto.jpeg")
        photo.putBytes(byteArrayOf(1, 2, 3))

        val result = FirebaseFunctions.getInstance().getHttpsCallable("deleteMyAccount").call().result.data as Map<*, *>

        assertEquals("SUCCESS", result["result"])
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(FirebaseDatabase.getInstance().getReference("users/$uid").get().result.exists())
        assertFalse(photo.downloadUrl.isSuccessful)
        signIn("Ana", "ana@example.com")
        assertFalse(uid == FirebaseAuth.getInstance().uid)
    }
}
