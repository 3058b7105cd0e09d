package uk.co.lanbetro.core.modules.souvenirphoto

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import uk.co.lanbetro.core.localisation.Localiser

/**
 * Explains why a permission is needed before asking for it. OK asks for the permissions for the
 * fragment that shows this dialog (its parent fragment), so the result reaches that fragment, or
 * for the activity when the dialog was shown by one; Cancel shows the not-granted message.
 */
class ConfirmationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val permissions = args.getStringArray(ARG_PERMISSIONS) ?: arrayOf()
        val requestCode = args.getInt(ARG_REQUEST_CODE)
        return AlertDialog.Builder(requireContext())
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                val parent = parentFragment
                if (parent != null) {
                    @Suppress("DEPRECATION")
                    parent.requestPermissions(permissions, requestCode)
                } else {
                    ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode)
                }
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel")) { _, _ ->
                args.getString(ARG_NOT_GRANTED_MESSAGE)?.let {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                }
            }
            .create()
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_PERMISSIONS = "permissions"
        private const val ARG_REQUEST_CODE = "request_code"
        private const val ARG_NOT_GRANTED_MESSAGE = "not_granted_message"

        fun newInstance(message: String?, permissions: Array<String>, requestCode: Int,
                        notGrantedMessage: String?): ConfirmationDialogFragment {
            val fragment = ConfirmationDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_MESSAGE, message)
                putStringArray(ARG_PERMISSIONS, permissions)
                putInt(ARG_REQUEST_CODE, requestCode)
                putString(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage)
            }
            return fragment
        }
    }
}
