package uk.co.lanbetro.core.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.thefinestartist.finestwebview.FinestWebView

import java.net.URI

import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.logging.LogConfigurator
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsActivity
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.quiz.QuizActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.search.SearchActivity
import uk.co.lanbetro.core.modules.search.SearchFragment
import uk.co.lanbetro.core.modules.settings.SettingsActivity
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.survey.SurveysListActivity
import uk.co.lanbetro.core.modules.terms.TermsActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Adds "prefix-" to an id unless the id is empty or already starts with the prefix. With prefix
 * "trail": "abc" becomes "trail-abc", while "trail-abc" and "" are returned unchanged. The check
 * is against the bare prefix, not prefix plus dash, so "trailhead" is also returned unchanged.
 */
private fun expandBundleId(prefix: String, bundleId: String): String {
    return if (bundleId.isNotEmpty() && !bundleId.startsWith(prefix)) {
        "$prefix-$bundleId"
    } else {
        bundleId
    }
}

/**
 * Maps a "wt" url to an Intent, or returns null for other schemes, unknown hosts, unregistered
 * bundles and action hosts. Action hosts do their work here as a side effect and then fall through
 * to the final null. relatedBundleId is used only by the "fade" host.
 */
fun buildIntentFromUrl(context: Context, url: URI, relatedBundleId: String?): Intent? {
    if (url.scheme == "wt") {
        // Drops the leading slash: path "/abc" gives id "abc", while "" or "/" give an empty id.
        val id = if (url.path.length > 1) {
            url.path.substring(1)
        } else {
            ""
        }
        println("Using $id")
        when (url.host) {
            "trail" -> {
                val bundleId = expandBundleId("trail", id)

                // A null bundle stops here with no intent, so callers in handleUrl fall back to
                // their host-specific handling instead of opening an empty screen.
                LanbeTroBundleManager.getBundle(context, bundleId, "Trails", null, TrailBundle::class.java)
                        ?: return null // Prevent opening trail if we don't have a registered bundle for it.

                // The theme decides whether a trail link opens the info screen or goes straight to
                // the map; the two targets expect the bundle id under different extra keys.
                val intent = if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                    Intent(context, TrailInfoActivity::class.java).apply {
                        putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, bundleId)
                    }
                } else {
                    Intent(context, OnlineMapActivity::class.java).apply {
                        putExtra("ROUTE_BUNDLE_ID_EXTRA", bundleId)
                    }
                }
                // Starting the trail happens before the caller launches the intent, so progress is
                // recorded even if the caller ends up handling the intent itself.
                if (Theme.getInstance().getBoolean("modules.trails.start_on_view")) {
                    TrailCompletionManager(context).startTrail(bundleId)
                }
                return intent
            }
            "action-trail-reset" -> {
                // Unlike the trail host, the raw id is passed here without expandBundleId.
                val manager = TrailCompletionManager(context)
                manager.resetTrail(id)
            }
            "action-unlock-trail" -> {
                val manager = TrailCompletionManager(context)
                manager.forceCompleteTrail(id)
            }
            "action-logging-on" -> {
                LogConfigurator.setFileEnabled(context, true)
            }
            "action-logging-off" -> {
                LogConfigurator.setFileEnabled(context, false)
            }
            "action-share-log" -> {
                // Needs an Activity context to start the chooser; other contexts do nothing. A
                // missing log file sends empty text rather than failing.
                if (context is Activity) {
                    val log = LogConfigurator.logFile(context).takeIf { it.exists() }?.readText() ?: ""
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, log), null))
                }
            }
            "search" -> {
                return Intent(context, SearchActivity::class.java)
            }
            "trails" -> {
                if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
                    return Intent(context, TrailCardsActivity::class.java)
                } else {
                    return Intent(context, TrailsListActivity::class.java)
                }
            }
            "wpcategory" -> {
                return Intent(context, WordPressCategoryActivity::class.java).apply {
                    putExtra("TAXONOMY", id)
                }
            }
            "quiz" -> {
                val bundleId = expandBundleId("quiz", id)
                return Intent(context, QuizActivity::class.java).apply {
                    putExtra("ARG_QUIZ_BUNDLE_ID", bundleId)
                }
            }
            "souvenir" -> {
                // Ids already naming a page or place frame are kept as they are; any other id gets
                // the "souvenir" prefix.
                val frameId = if (id.startsWith("page-") || id.startsWith("place-")) {
                    id
                } else {
                    expandBundleId("souvenir", id)
                }
                return Intent(context, SouvenirActivity::class.java).apply {
                    putExtra("FRAME", frameId)
                }
            }
            "fade" -> {
                // Expects a path with exactly four segments and takes the second and fourth. For
                // "/a/img1/b/img2", split gives ["", "a", "img1", "b", "img2"], so the images are
                // "img1" and "img2". Any other shape falls through to null.
                val parts = url.path.split("/")
                if (parts.size == 5) {
                    val image1Path = parts[2]
                    val image2Path = parts[4]
                    return Intent(context, StaticImageFaderActivity::class.java).apply {
                        putExtra("BUNDLE_ID", relatedBundleId)
                        putExtra("IMAGE1_PATH", image1Path)
                        putExtra("IMAGE2_PATH", image2Path)
                    }
                }
            }
            "places" -> {
                return Intent(context, PlacesListActivity::class.java)
            }
            "friends" -> {
                return Intent(context, NatureFriendsActivity::class.java)
            }
            "events" -> {
                return Intent(context, NoticeboardActivity::class.java)
            }
            "terms" -> {
                return Intent(context, TermsActivity::class.java)
            }
            "feedback" -> {
                return Intent(context, ExpertIntroActivity::class.java)
            }
            "page" -> {
                val bundleId = expandBundleId("page", id)
                LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java) ?: return null
                return Intent(context, RichContentActivity::class.java).apply {
                    putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", bundleId)
                    // The reuse flag is true only when the whole query is exactly "reuseview" or
                    // "forcereuseview"; any other query, or none, gives false.
                    putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", url.query == "reuseview" || url.query == "forcereuseview")
                }
            }
            "place" -> {
                val bundleId = expandBundleId("place", id)
                // Places are looked up in the same "PageBundles" store as pages, but with the
                // "place" type.
                LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java) ?: return null
                return Intent(context, PlaceActivity::class.java).apply {
                    putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", bundleId)
                    putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", url.query == "reuseview" || url.query == "forcereuseview")
                }
            }
            "survey" -> {
                val surveyId = expandBundleId("survey", id)
                return Intent(context, SurveyActivity::class.java).apply {
                    putExtra("SURVEY_ID", surveyId)
                    // The raw query string, possibly null, is passed on unparsed as the related
                    // items.
                    putExtra("RELATED_ITEMS", url.query)
                }
            }
            "surveys" -> {
                return Intent(context, SurveysListActivity::class.java)
            }
            "badges" -> {
                return Intent(context, BadgeGroupsActivity::class.java)
            }
            "reward" -> {
                return Intent(context, RewardDescriptionActivity::class.java).apply {
                    // The reward bundle comes from the theme, not the url; the url only supplies
                    // the reward id.
                    putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, Theme.getInstance().getString("modules.rewards.bundle"))
                    putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, id)
                }
            }
            else -> System.out.println("Unexpected host")
        }
    }
    return null
}

/**
 * Returns true when the link was acted on by opening a viewer, starting an activity or showing a
 * fragment. It returns false for unparseable or non-"wt" links and after the confirm dialogs,
 * since those act later from their buttons. The webView parameter is not read here.
 */
fun handleUrl(activity: Activity, preferSpecificActivity: Boolean, urlString: String, urlOpenIntentHandler: UrlHandlerListener?, fromBundleId: String?, webView: WebView? = null): Boolean {
    // Both http and https pass this prefix check, and so does any other string starting with
    // "http".
    if (urlString.startsWith("http")) {
        FinestWebView.Builder(activity)
                .show(urlString)
        return true
    }

    val uri: URI
    try {
        // A malformed string makes URI.create throw IllegalArgumentException, which is reported as
        // not handled rather than crashing.
        uri = URI.create(urlString)
    } catch (ex: IllegalArgumentException) {
        return false
    }
    if (uri.scheme == "wt") {
        when {
            // Reset and unlock are matched on the raw string prefix before the path check, so they
            // always ask the user first instead of running the silent action in
            // buildIntentFromUrl.
            urlString.startsWith("wt://action-trail-reset/") ->
                AlertDialog.Builder(activity).setMessage("Are you sure you want to reset this adventure?").setTitle("Reset Adventure").setNegativeButton("Yes, reset") { _, _ ->
                    val manager = TrailCompletionManager(activity)
                    // trim removes slashes from both ends, so "/trail-x/" gives "trail-x".
                    manager.resetTrail(uri.path.trim('/'))
                }.setNeutralButton("Cancel", null).show()
            urlString.startsWith("wt://action-unlock-trail/") -> {
                val text = EditText(activity)
                text.hint = "Code"
                // A numeric password input type keeps the entered code masked and the keyboard
                // numeric.
                text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                val dialog = AlertDialog.Builder(activity)
                        .setTitle("Teacher Guidance")
                        .setMessage("Enter guidance code")
                        .setNeutralButton("Cancel", null)
                        .setPositiveButton("Submit") { _, _ ->
                            if (text.text.toString() == "0405") {
                                // The trail is started before being force-completed, so it is
                                // recorded as started and then completed.
                                val manager = TrailCompletionManager(activity)
                                manager.startTrail(uri.path.trim('/'))
                                manager.forceCompleteTrail(uri.path.trim('/'))
                            }
                        }
                        .create()
                // The dialog is built first and the field attached with setView, because this
                // overload is the one that takes side margins, here 20dp each.
                val margin = Theme.getInstance().dpToPixels(activity, 20)
                dialog.setView(text, margin, 0, margin, 0)
                dialog.show()
            }
            urlHasPath(uri) -> {
                // An optional listener gets the first chance at the intent; only if it is absent
                // or returns false does the activity start it.
                val intent = buildIntentFromUrl(activity, uri, fromBundleId)
                if (intent != null) {
                    if (urlOpenIntentHandler == null || !urlOpenIntentHandler.handleUrlOpenIntent(intent)) {
                        activity.startActivity(intent)
                    }
                    // After this point no intent was built. For the trail, place, page and quiz
                    // hosts the when value is discarded and control reaches the final return
                    // false, so no fallback module is opened for a missing bundle.
                    return true
                }
                // Dodgy url, but we shouldn't start other components for certain hosts
                when (uri.host) {
                    "trail", "place", "page", "quiz" -> false
                    else -> return showModule(activity, uri, preferSpecificActivity)
                }
            }
            else -> return showModule(activity, uri, preferSpecificActivity)
        }
    }
    return false
}

fun urlHasPath(uri: URI): Boolean {
    // A path of null, "" or "/" counts as no path; "/x" counts as a path.
    return !(uri.path == null || uri.path.isEmpty() || uri.path == "/")
}

/**
 * Handles links without a usable path. Returns true only when a fragment was shown or an activity
 * was started.
 */
fun showModule(activity: Activity, url: URI, preferSpecificActivity: Boolean): Boolean {
    if (url.host == "action-share-log") {
        // Used only for the share side effect; the returned intent is always null for this host
        // and is dropped.
        buildIntentFromUrl(activity, url, null)
        return false
    }
    if (url.host == "action-logging-on") {
        LogConfigurator.setFileEnabled(activity, true)
        Toast.makeText(activity, "Logging on", Toast.LENGTH_SHORT).show()
        return false
    }
    if (url.host == "action-logging-off") {
        LogConfigurator.setFileEnabled(activity, false)
        Toast.makeText(activity, "Logging off", Toast.LENGTH_SHORT).show()
        return false
    }
    // Any other action host, including trail reset or unlock with no path, is ignored here.
    if (url.host.startsWith("action-")) {
        return false
    }

    var intent: Intent? = null
    // When MainActivity is the host, no "tabs" setting exists and no specific activity is wanted,
    // the module is swapped in as a fragment. A host with no fragment returns false without
    // starting anything.
    if (activity is MainActivity && !Theme.getInstance().has("tabs") && !preferSpecificActivity) {
        val (fragment, fragmentTag, bundle) = fragmentForModule(url)
        if (fragment != null) {
            activity.showFragment(fragment, fragmentTag, bundle, null, false)
            return true
        }
        return false
    }

    if (preferSpecificActivity) {
        // A null result, which is what unlisted hosts give, falls back to MainActivity below.
        intent = activityForModule(activity, url)
    }

    if (intent == null) {
        intent = Intent(activity, MainActivity::class.java)
        // These flags clear the current task, so MainActivity starts as the only screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }

    // The url is attached to the specific activity as well as to the MainActivity fallback.
    intent.putExtra("ROUTE_URL", url.toString())
    activity.startActivity(intent)
    return true
}

fun activityForModule(context: Context, url: URI): Intent? {
    // Unlike buildIntentFromUrl, the path is used raw without expandBundleId and no bundle lookup
    // is done.
    when (url.host) {
        "trails" -> {
            // Path "/abc" opens the map with "abc"; "" or "/" open the trail cards list instead.
            return if (url.path.isNotEmpty() && url.path.startsWith("/") && url.path.length > 1) {
                Intent(context, OnlineMapActivity::class.java).apply {
                    putExtra("ROUTE_BUNDLE_ID_EXTRA", url.path.substring(1))
                }
            } else {
                Intent(context, TrailCardsActivity::class.java)
            }
        }
        "trail" -> {
            return if (url.path.isNotEmpty() && url.path.startsWith("/") && url.path.length > 1) {
                Intent(context, OnlineMapActivity::class.java).apply {
                    putExtra("ROUTE_BUNDLE_ID_EXTRA", url.path.substring(1))
                }
            } else {
                Intent(context, TrailCardsActivity::class.java)
            }
        }
        "souvenir" -> {
            return Intent(context, SouvenirActivity::class.java).apply {
                // Both leading and trailing slashes are removed from the frame id.
                putExtra("FRAME", url.path.trim('/'))
            }
        }
        "search" -> {
            return Intent(context, SearchActivity::class.java)
        }
        "places" -> {
            return Intent(context, PlacesListActivity::class.java)
        }
        "friends" -> {
            return Intent(context, NatureFriendsActivity::class.java)
        }
        "events" -> {
            return Intent(context, NoticeboardActivity::class.java)
        }
        "terms" -> {
            return Intent(context, TermsActivity::class.java)
        }
        "feedback" -> {
            return Intent(context, ExpertIntroActivity::class.java)
        }
        "settings" -> {
            return Intent(context, SettingsActivity::class.java)
        }
        else -> return null
    }
}

/**
 * Returns the fragment, its tag and optional arguments for a host, or three nulls when the host is
 * unknown, which showModule treats as not handled. Each call creates a new fragment instance.
 */
fun fragmentForModule(url: URI): Triple<Fragment?, String?, Bundle?> {
    when (url.host) {
        "hunt" -> {
            val fragment = TreasureHuntFragment()
            val bundle = fragmentSingleArgFromUrl(url, TreasureHuntFragment.HUNT_ID_EXTRA)
            return Triple(fragment, "treasure_hunt", bundle)
        }
        "search" -> {
            val fragment = SearchFragment()
            return Triple(fragment, "search", null)
        }
        "places" -> {
            val fragment = PlacesListFragment()
            return Triple(fragment, "places", null)
        }
        "place" -> {
            // A single place link shows the whole places list, with the same tag as "places".
            val fragment = PlacesListFragment()
            return Triple(fragment, "places", null)
        }
        "rewards" -> {
            val fragment = RewardsFragment()
            return Triple(fragment, "rewards", null)
        }
        "friends" -> {
            val fragment = NatureFriendsFragment()
            return Triple(fragment, "friends", null)
        }
        "events" -> {
            val fragment = NoticeboardFragment()
            return Triple(fragment, "events", null)
        }
        "feedback" -> {
            val fragment = ExpertIntroFragment()
            return Triple(fragment, "ask_expert", null)
        }
        "tours" -> {
            val frag = ContentThemeSelectorFragment()
            return Triple(frag, "content_theme", null)
        }
        "destinations" -> {
            val frag = DestinationSelectorFragment()
            return Triple(frag, "destinations", null)
        }
        "trails" -> {
            if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
                val frag = TrailCardsFragment()
                return Triple(frag, "trails", null)
            }
            val frag = TrailsListFragment()
            return Triple(frag, "trails", null)
        }
        "trail" -> {
            val fragment = OnlineMapFragment()
            // The map fragment always gets a bundle, even when there is no path, so the route-only
            // flag is set either way.
            var bundle = fragmentSingleArgFromUrl(url, "ROUTE_BUNDLE_ID_EXTRA")
            if (bundle == null) {
                bundle = Bundle()
            }
            bundle.putBoolean("SHOW_ONLY_ROUTE_EXTRA", true)
            return Triple(fragment, "trail", bundle)
        }
        "map" -> {
            val fragment = OnlineMapFragment()
            return Triple(fragment, "map", null)
        }
        "badges" -> {
            val fragment = BadgeGroupsFragment()
            return Triple(fragment, "badges", null)
        }
        "settings" -> {
            val fragment = SettingsFragment()
            return Triple(fragment, "settings", null)
        }
        "souvenir" -> {
            val fragment = SouvenirTakePhotoFragment()
            val bundle = fragmentSingleArgFromUrl(url, "FRAME")
            return Triple(fragment, "souvenir", bundle)
        }
        "wpcategory" -> {
            val frag = WordPressCategoryFragment()
            val bundle = fragmentSingleArgFromUrl(url, "TAXONOMY")
            return Triple(frag, "wpcategory", bundle)
        }
    }
    return Triple(null, null, null)
}

/**
 * Returns null when the path is null or empty; otherwise it stores the path without leading
 * slashes under the given key. "/abc/def" gives "abc/def", and "/" gives an empty string rather
 * than null.
 */
fun fragmentSingleArgFromUrl(url: URI, name: String): Bundle? {
    var bundle: Bundle? = null
    if (url.path != null && url.path != "") {
        bundle = Bundle()
        bundle.putString(name, url.path.trimStart('/'))
    }
    return bundle
}
