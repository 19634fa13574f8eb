// The privacy dialog shown at sign-in; accepting hands on to the host's PrivacyAcceptListener.
package utils

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import me.brinelin.calisteniapp.R

interface PrivacyAcceptListener {
    fun onPrivacyAccepted()
}

class PrivacyAcceptDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the fragment, so a back press or an outside tap can't dismiss the dialog; only
        // the accept button closes it.
        isCancelable = false
        // Accepting calls onPrivacyAccepted only when the hosting activity implements
        // PrivacyAcceptListener; otherwise the button just closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_message)
            .setPositiveButton(R.string.privacy_accept) { _, _ -> (activity as? PrivacyAcceptListener)?.onPrivacyAccepted() }
            .create()
    }

    companion object {
        fun newInstance() = PrivacyAcceptDialogFragment()
    }
}
