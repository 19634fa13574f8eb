/* Stand-in for Firebase Authentication's FirebaseUser: an account of the FirebaseAuth stand-in. */
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    var displayName: String? = null
        internal set
    var photoUrl: Uri? = null
        internal set

    /**
     * A null name or photo in the request keeps the old value here; the real client clears it.
     */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        request.displayName?.let { displayName = it }
        request.photoUri?.let { photoUrl = it }
        return Tasks.forResult(null)
    }
}
