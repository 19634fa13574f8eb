// Builds the short links that the share actions send: a link to the shared content's reference
// (with the sharing partner's id for a routine shared with a partner), shortened by Dynamic Links.
package utils

import android.content.Context
import android.net.Uri
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import models.Challenge
import models.Program
import models.Routine
import models.SmartProgression

class ShareLinkBuilder(context: Context) {
    private var link: Uri? = null

    fun withProgram(program: Program?) = withContent("program", program?.reference)

    fun withChallenge(challenge: Challenge?) = withContent("challenge", challenge?.reference)

    fun withSmartProgression(progression: SmartProgression?) = withContent("smartprogression", progression?.reference)

    fun withRoutine(routine: Routine?, partnerId: String?): ShareLinkBuilder? {
        val builder = withContent("routine", routine?.reference) ?: return null
        partnerId?.let { link = link!!.buildUpon().appendQueryParameter("partner", it).build() }
        return builder
    }

    /** Null when there is no content or it has no reference, so there is nothing to link to. */
    private fun withContent(type: String, reference: String?): ShareLinkBuilder? {
        reference ?: return null
        link = Uri.parse(LINK_BASE).buildUpon().appendPath(type).appendQueryParameter("reference", reference).build()
        return this
    }

    /** Calls back on the main thread with the short link, or with the error that kept it from being made. */
    fun buildShortLink(callback: (ShortDynamicLink?, Exception?) -> Unit) {
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(link!!)
            .setDomainUriPrefix(DOMAIN_URI_PREFIX)
            .buildShortDynamicLink()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) callback(task.result, null) else callback(null, task.exception)
            }
    }

    private companion object {
        const val LINK_BASE = "https://app.example/"
        const val DOMAIN_URI_PREFIX = "https://app.example/link"
    }
}
