/*
 * Loads a bundle's list of rewards from JSON and records which reward ids have been made available
 * or redeemed. These records are two string sets in private SharedPreferences. The preference file
 * name is fixed, so every RewardBundle shares the same sets. loadBundle must run first, because
 * rewards is lateinit and each query searches it by id. makeRewardAvailable and redeemReward add
 * ids to the sets, and isRewardAvailable and isRewardRedeemable read them.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class RewardBundle(context: Context, bundleId: String, container: String)
    : LanbeTroBundle(context, bundleId, container, true) {
    val TAG = "RewardBundle"

    private val PREFS = "RewardPrefs"
    private val PREF_AVAILABLE_REWARDS = "AvailableRewards"
    private val PREF_REDEEMED_REWARDS = "RedeemedRewards"

    /**
     * Stays uninitialized if loadBundle returns early, and reading it then throws.
     */
    lateinit var rewards : List<Reward>

    override fun loadBundle() {
        val json : JSONObject
        try {
            json = SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load reward bundle $bundleId")
            return
        }

        val gson = Gson()

        rewards = gson.fromJson(json.getJSONArray("rewards").toString(),
                object : TypeToken<List<Reward>>() {}.type)
        // This back-reference lets Reward.imagePath resolve image files against this bundle's
        // content path.
        rewards.forEach { it.inBundle = this }
        mError = false
    }

    fun makeRewardAvailable(rewardId: String) {
        val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // copy, as the set returned by getStringSet must not be modified
        val currentAvailable =
                sharedPref.getStringSet(PREF_AVAILABLE_REWARDS, mutableSetOf<String>())?.toMutableSet()

        // Sets ignore duplicates, so awarding the same id twice stores it once.
        currentAvailable?.add(rewardId)
        sharedPref.edit().putStringSet(PREF_AVAILABLE_REWARDS, currentAvailable ?: emptySet()).apply()
        // The event is logged on every call, even when the id was already available.
        AnalyticsManager.event(AnalyticsEvent("RewardAttained", rewardId))
    }

    fun isRewardAvailable(rewardId: String) : Boolean {
        val reward = rewards.firstOrNull{ it.rewardId == rewardId }

        // A reward with no linked trail and customAwarder false counts as available without being
        // stored. Every other reward needs its id in the available set.
        return when {
            reward == null -> false
            (reward.linkedTrailBundleId == null && !reward.customAwarder) -> true
            else -> {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getStringSet(PREF_AVAILABLE_REWARDS, mutableSetOf<String>())?.contains(rewardId) ?: false
            }
        }
    }

    fun isRewardRedeemable(rewardId: String) : Boolean {
        val reward = rewards.firstOrNull{ it.rewardId == rewardId } ?: return false

        // Usage comes from usageString. Only the value "unlimited" skips the redeemed check.
        if (reward.usage == RewardUsage.UNLIMITED) {
            return true
        } else {
            val redeemed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getStringSet(PREF_REDEEMED_REWARDS, mutableSetOf<String>())
            // A reward with once usage stays redeemable until redeemReward records its id.
            return redeemed?.let { !redeemed.contains(rewardId) } ?: false
        }
    }

    fun redeemReward(rewardId: String) {
        val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // copy, as the set returned by getStringSet must not be modified
        val currentRedeemable =
                sharedPref.getStringSet(PREF_REDEEMED_REWARDS, mutableSetOf<String>())?.toMutableSet()

        currentRedeemable?.add(rewardId)
        sharedPref.edit().putStringSet(PREF_REDEEMED_REWARDS, currentRedeemable ?: emptySet()).apply()
    }

    fun rewardForTrail(trail: TrailBundle) : Reward? {
        // Returns the first reward whose trail id equals this trail's bundleId, or null if none
        // does.
        return rewards.firstOrNull { it.linkedTrailBundleId == trail.bundleId }
    }

    companion object {
        val TYPE = "reward"
        val CONTAINER = "Rewards"
    }
}
