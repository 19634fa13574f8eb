/* Stand-in for Firebase Installations: one installation id in process, which delete() drops. */
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    private var installationId: String? = null

    /**
     * The id is a random UUID, not the real 22-character installation id.
     */
    val id: Task<String>
        get() = Tasks.forResult(synchronized(this) { installationId ?: UUID.randomUUID().toString().also { installationId = it } })

    fun delete(): Task<Void?> {
        synchronized(this) { installationId = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
