package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Reward {
    @SerializedName("reward_id")
    var rewardId = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("image")
    var image: String? = null

    @SerializedName("display_code")
    var displayCode = ""

    @SerializedName("description")
    var description: String? = null

    @SerializedName("trail_id")
    var linkedTrailBundleId: String? = null

    @SerializedName("usage")
    var usageString = "once"

    @SerializedName("_usage")
    private var storedUsage = RewardUsage.ONCE

    // derived from usageString; the setter only updates the stored value
    var usage: RewardUsage
        get() = if (usageString == "unlimited") RewardUsage.UNLIMITED else RewardUsage.ONCE
        set(usage) {
            storedUsage = usage
        }

    @SerializedName("custom_awarder")
    var customAwarder: Boolean = true

    /**
     * Reparsed from validFromString on every read, so a value assigned here is never returned.
     */
    var validFrom: Date? = null
        get() = dateFromString(validFromString)

    @SerializedName("valid_from")
    var validFromString: String? = null

    var validTo: Date? = null
        get() = dateFromString(validToString)

    @SerializedName("valid_to")
    var validToString: String? = null

    var inBundle: RewardBundle? = null

    /**
     * Null when the reward has no image or was not loaded through a RewardBundle.
     */
    fun imagePath() : File? {
        val image = image ?: return null
        return inBundle?.let {
            val bundlePath = inBundle?.pathToBundleContent
            return File(bundlePath, image)
        }
    }

    /**
     * Null input gives null. The pattern has no zone, so parsing uses the device's default time
     * zone. A trailing Z after the seconds is ignored by parse, and unparseable text throws
     * ParseException.
     */
    fun dateFromString(dateString: String?) : Date? {
        dateString ?: return null
        dateString.trimEnd('Z')
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        return formatter.parse(dateString)
    }

    // If there are no date restrictions, then the reward is always valid
    // If the validFrom date is null, and the validTo date is after the specified date, then reward is valid
    // If the validTo date is null, and the validFrom date is before the specified date, then reward is valid
    // If neither date is null and the specified date is between the two, then the reward is valid
    fun isValid(forDate: Date = Date()) : Boolean {
        // Read once, since each getter reparses its string.
        val from = validFrom
        val to = validTo
        // Both bounds are inclusive: a date equal to from or to counts as valid.
        return (from == null && to == null)
                || (from == null && to?.let { forDate.before(it) || forDate == it } ?: false)
                || (to == null && from?.let { forDate.after(it) || forDate == it } ?: false)
                || (from != null && to != null && (forDate.after(from) || forDate == from) && (forDate.before(to) || forDate == to))
    }
}
