/*
 * Stand-in for Firebase Dynamic Links: the link server is not here, so a short link is made in
 * process from the long link it stands for (its domain prefix and a code derived from the link).
 */
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DynamicLink private constructor() {
    class Builder internal constructor() {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDomainUriPrefix(domainUriPrefix: String) = apply { this.domainUriPrefix = domainUriPrefix }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val link = link ?: return Tasks.forException(IllegalArgumentException("Missing link"))
            val prefix = domainUriPrefix ?: return Tasks.forException(IllegalArgumentException("Missing domain URI prefix"))
            val code = MessageDigest.getInstance("SHA-1").digest(link.toString().toByteArray())
                .take(6).joinToString("") { "%02x".format(it) }
            return Tasks.forResult(ShortDynamicLink(Uri.parse("${prefix.trimEnd('/')}/$code")))
        }
    }
}

/** The short link made for a long link. */
class ShortDynamicLink internal constructor(val shortLink: Uri)
