/*
 * Gates access to a trail behind one of its configured passwords and remembers every correct entry
 * per trail in shared preferences. authorise works out a status from the stored entries and either
 * runs the callback at once or opens a password dialog. Each dialog submission checks, stores and
 * re-evaluates the entry, then reopens the dialog with a date or rejection message until the
 * callback runs or the user cancels.
 */
package uk.co.lanbetro.core.modules.trails

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Locale

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class PasswordProtectedTrail(private val context: Context) {

    /**
     * onAllow runs at once when no password is needed or a stored entry already qualifies;
     * otherwise it runs only from a later dialog button press, and Cancel never calls it.
     */
    fun authorise(trail: TrailBundle, onAllow: () -> Unit) {
        val status = determineStatus(trail)
        // INVALID_PASSWORD is only created inside askForPassword, so determineStatus never
        // delivers it here.
        when (status.result) {
            PasswordResultType.NO_PASSWORD_REQUIRED -> onAllow()
            PasswordResultType.MATCHED -> onAllow()
            PasswordResultType.PASSWORD_WRONG_DATE -> askForPassword(status, trail, onAllow)
            PasswordResultType.NO_MATCHING_PASSWORD -> askForPassword(status, trail, onAllow)
            else -> {}
        }
    }

    /**
     * Tries every stored entry against every trail password. The first pair passing canBeUsedNow
     * returns MATCHED at once, while passwords that only pass matches are collected for the date
     * message.
     */
    private fun determineStatus(trail: TrailBundle): PasswordStatus {
        if (!isPasswordProtected(trail)) return PasswordStatus(PasswordResultType.NO_PASSWORD_REQUIRED, null)
        val passwords = TrailPassword.passwordsForTrail(trail)
        val enteredPasswords = enteredPasswords(trail)
        val wrongDatePasswords = mutableListOf<TrailPassword>()
        for (entered in enteredPasswords) {
            for (password in passwords) {
                if (password.canBeUsedNow(entered)) {
                    return PasswordStatus(PasswordResultType.MATCHED, null)
                }
                if (password.matches(entered)) {
                    // Added once per matching entry, so the list can hold the same password more
                    // than once; only its first element is shown.
                    wrongDatePasswords.add(password)
                }
            }
        }
        return when {
            wrongDatePasswords.isEmpty() -> PasswordStatus(PasswordResultType.NO_MATCHING_PASSWORD, null)
            else -> PasswordStatus(PasswordResultType.PASSWORD_WRONG_DATE, wrongDatePasswords)
        }
    }

    private fun askForPassword(status: PasswordStatus, trail: TrailBundle, onAllow: () -> Unit) {
        val input = EditText(context).apply {
            hint = Localiser.stringForIdentifier("TrailPasswordHint")
            // The password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val container = FrameLayout(context).apply {
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = Theme.getInstance().dpToPixels(context, 20)
                rightMargin = Theme.getInstance().dpToPixels(context, 20)
            }
            input.layoutParams = lp
            addView(input)
        }

        // The prompt follows the status: a plain request when nothing stored matches, the validity
        // window for a wrong date, and a rejection after a bad entry.
        val message = when (status.result) {
            PasswordResultType.NO_MATCHING_PASSWORD -> Localiser.stringForIdentifier("TrailPasswordRequest")
            PasswordResultType.PASSWORD_WRONG_DATE -> {
                // Only the first wrong-date password's window is shown, formatted as
                // day/month/two-digit year with 24-hour time in the UK locale; a null list falls
                // back to the generic wrong-date text.
                status.wrongDatePasswords?.let { passwords ->
                    val password = passwords[0]
                    val wrongDateMessage = Localiser.stringForIdentifier("TrailPasswordWrongDateFormat")!!
                    val timeFormatter = SimpleDateFormat("d/M/yy HH:mm", Locale.UK)
                    String.format(wrongDateMessage, timeFormatter.format(password.validFrom!!), timeFormatter.format(password.validTo!!))
                } ?: Localiser.stringForIdentifier("TrailPasswordWrongDate")
            }
            PasswordResultType.INVALID_PASSWORD -> Localiser.stringForIdentifier("TrailPasswordInvalidPassword")
            else -> Localiser.stringForIdentifier("TrailPasswordRequest")
        }

        AlertDialog.Builder(context)
            .setView(container)
            .setMessage(message)
            .setPositiveButton(Localiser.stringForIdentifier("TrailPasswordUse")) { _, _ ->
                val password = input.text.toString().trim()
                // Input is trimmed, then checked against every trail password regardless of its
                // dates, so a correct password used outside its window is still stored.
                if (isPasswordCorrect(password, trail)) {
                    storePassword(password, trail)
                    // Status is recomputed from storage so the new entry is weighed together with
                    // earlier ones.
                    val newStatus = determineStatus(trail)
                    // Password accepted so only present again if it has the wrong date
                    if (newStatus.result == PasswordResultType.PASSWORD_WRONG_DATE) {
                        askForPassword(PasswordStatus(PasswordResultType.PASSWORD_WRONG_DATE, newStatus.wrongDatePasswords), trail, onAllow)
                    } else {
                        onAllow()
                    }
                } else {
                    // A wrong entry opens a fresh dialog with the rejection message, because the
                    // button press has already dismissed the old one.
                    askForPassword(PasswordStatus(PasswordResultType.INVALID_PASSWORD, null), trail, onAllow)
                }
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .show()
    }

    private fun isPasswordCorrect(password: String, trail: TrailBundle): Boolean {
        // Passwords that are null are dropped, and the comparison is exact and case-sensitive.
        val validPasswords = TrailPassword.passwordsForTrail(trail).mapNotNull { it.password }
        return password in validPasswords
    }

    private fun storePassword(password: String, trail: TrailBundle) {
        val key = prefKey(trail)
        val enteredPasswordsPrefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // Copies the stored set before adding, because SharedPreferences requires that the set
        // returned by getStringSet is not modified. Adding a duplicate leaves the set unchanged.
        val enteredPasswords = enteredPasswords(trail).toMutableSet()
        enteredPasswords.add(password)
        enteredPasswordsPrefs.edit()
            .putStringSet(key, enteredPasswords)
            .apply()
    }

    private fun enteredPasswords(trail: TrailBundle): Set<String> {
        val key = prefKey(trail)
        val enteredPasswordsPrefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // A missing key yields an empty set.
        return  enteredPasswordsPrefs.getStringSet(key, mutableSetOf()) ?: setOf()
    }

    private fun isPasswordProtected(trail: TrailBundle): Boolean {
        return TrailPassword.hasPassword(trail)
    }

    /**
     * Example: a trail whose bundleId is abc keeps its entries under enteredPasswordsPref_abc in
     * the PasswordProtectedTrail preferences file.
     */
    private fun prefKey(trail: TrailBundle): String = "${enteredPasswordsPref}_${trail.bundleId}"

    companion object {
        private const val prefs = "PasswordProtectedTrail"
        private const val enteredPasswordsPref = "enteredPasswordsPref"
    }
}
