package uk.co.lanbetro.core.modules.trails

import uk.co.lanbetro.core.model.TrailBundle
import java.util.Date

/**
 * A tag is parsed once here; a tag that fails to parse yields isValid false and null password and
 * dates.
 */
class TrailPassword(tag: String) {
    val isValid: Boolean
    val password: String?
    val validFrom: Date?
    val validTo: Date?

    companion object {
        /**
         * Returns whether this trail wants a password
         */
        fun hasPassword(trail: TrailBundle): Boolean {
            // Any group with the prefix counts here, even one that passwordsForTrail would drop as
            // invalid.
            trail.getBadgeGroups().forEach { badgeGroup ->
                if (badgeGroup.startsWith("_password_"))
                    return true
            }
            return false
        }
        fun passwordsForTrail(trail: TrailBundle): List<TrailPassword> {
            return trail.getBadgeGroups()
                .filter { it.startsWith("_password_") }
                .map{ TrailPassword(it) }
                .filter { it.isValid }
        }
    }

    /**
     * Constructor parsing a simple password in format `_password_<password>`
     * or a password available during a certain date range in format
     * `_password_<password>_<from-epoch>_<to-epoch>`
     */
    init {
        // The leading underscore gives an empty first part: "_password_abc" splits into "",
        // "password", "abc", so the password is at index 2. A password containing "_" changes the
        // part count.
        val groupComponents = tag.split("_")
        when(groupComponents.size) {
            3 -> {
                isValid = true
                password = groupComponents[2]
                validFrom = null
                validTo = null
            }
            5 -> {
                isValid = true
                password = groupComponents[2]
                // Epochs are seconds and Date takes milliseconds, so 100 becomes 100000 ms. A
                // non-numeric epoch gives null, which then counts as having no range.
                validFrom = groupComponents[3].toLongOrNull()?.let { Date(it * 1000) }
                validTo = groupComponents[4].toLongOrNull()?.let { Date(it * 1000) }
            }
            else -> {
                isValid = false
                password = null
                validFrom = null
                validTo = null
            }
        }
    }

    /**
     * Returns whether the supplied text password matches this password object
     */
    fun matches(textPassword: String): Boolean {
        return textPassword == this.password
    }


    /**
     * Determines whether a password can be used to access a trail. A password can only be used
     * if it *matches* the supplied password and is used *within* its allowed time range
     * (if this has been specified)
     */
    fun canBeUsedNow(textPassword: String): Boolean {
        //Does it even match?

        if (!matches(textPassword))
            return false

        // Are we within the allowed time range for this password?
        val now = Date()
        // Local copies let the compiler smart-cast the nullable properties to Date below.
        val validFrom = this.validFrom
        val validTo = this.validTo
        return when {
            // No specific date range set, therefore anytime
            validFrom == null -> true
            // A range is enforced only when both ends are set; one missing end allows any time.
            validTo == null -> true
            // At the edges or within the date range?
            now == validFrom -> true
            now == validTo -> true
            now.after(validFrom) && now.before(validTo) -> true
            // Outside of the date rage and not at edges
            else -> false
        }
    }
}
