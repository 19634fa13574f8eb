/* Stand-in for Firebase Authentication's UserProfileChangeRequest and its Builder. */
package com.google.firebase.auth

import android.net.Uri

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }
        fun setPhotoUri(photoUri: Uri?) = apply { this.photoUri = photoUri }
        fun build() = UserProfileChangeRequest(displayName, photoUri)
    }
}
