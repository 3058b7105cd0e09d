package uk.co.lanbetro.core.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.thefinestartist.finestwebview.FinestWebViewActivity
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trikita.log.Log
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.logging.LogConfigurator
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.quiz.QuizActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.search.SearchActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsActivity
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity
import uk.co.lanbetro.core.modules.terms.TermsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.search.SearchFragment
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment

@RunWith(RobolectricTestRunner::class)
class IntentBuilderTest {

    /**
     * The state shared between steps lives in the one host activity and in TrailCompletionManager,
     * so the steps cannot be split or reordered freely.
     */
    @Test
    fun everyHostOpensItsScreenOrDoesItsAction() {
        // Must come first, because the expected extras name bundles such as trail-riverside and
        // quiz-riverside that the links only refer to by short name.
        TestContent.install()
        // A plain Activity is used as the host, so every start its shadow records comes from
        // handleUrl.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // PageActivity's extra keys are its qualified class name followed by the key name.
        val page = "uk.co.lanbetro.core.activities.PageActivity."
        // A link tapped in a page (from page-welcome); module hosts without a screen of their own
        // go to MainActivity, which shows the module of ROUTE_URL.
        val screens = listOf(
            "wt://trail/riverside" to (TrailInfoActivity::class.java to mapOf("EXTRA_TRAIL_BUNDLE_ID" to "trail-riverside")),
            "wt://trails/all" to (TrailCardsActivity::class.java to mapOf()),
            "wt://search/river" to (SearchActivity::class.java to mapOf()),
            "wt://wpcategory/places" to (WordPressCategoryActivity::class.java to mapOf("TAXONOMY" to "places")),
            "wt://quiz/riverside" to (QuizActivity::class.java to mapOf("ARG_QUIZ_BUNDLE_ID" to "quiz-riverside")),
            "wt://souvenir/place-eye" to (SouvenirActivity::class.java to mapOf("FRAME" to "place-eye")),
            "wt://fade/a/one.png/b/two.png" to (StaticImageFaderActivity::class.java to
                mapOf("BUNDLE_ID" to "page-welcome", "IMAGE1_PATH" to "one.png", "IMAGE2_PATH" to "two.png")),
            "wt://places/all" to (PlacesListActivity::class.java to mapOf()),
            "wt://friends/all" to (NatureFriendsActivity::class.java to mapOf()),
            "wt://events/all" to (NoticeboardActivity::class.java to mapOf()),
            "wt://terms/all" to (TermsActivity::class.java to mapOf()),
            "wt://feedback/all" to (ExpertIntroActivity::class.java to mapOf()),
            "wt://page/welcome?reuseview" to (RichContentActivity::class.java to
                mapOf(page + "EXTRA_PAGE_ID" to "page-welcome", page + "EXTRA_REUSE_FRAGMENT" to true)),
            "wt://place/eye" to (PlaceActivity::class.java to
                mapOf(page + "EXTRA_PAGE_ID" to "place-eye", page + "EXTRA_REUSE_FRAGMENT" to false)),
            "wt://survey/riverside?collection=trail-riverside" to (SurveyActivity::class.java to
                mapOf("SURVEY_ID" to "survey-riverside", "RELATED_ITEMS" to "collection=trail-riverside")),
            "wt://badges/all" to (BadgeGroupsActivity::class.java to mapOf()),
            "wt://reward/river-tea" to (RewardDescriptionActivity::class.java to
                mapOf("REWARD_BUNDLE_ID" to "reward1", "REWARD_ID" to "river-tea")),
            "wt://hunt/hunt-park" to (MainActivity::class.java to mapOf("ROUTE_URL" to "wt://hunt/hunt-park")),
            "wt://rewards" to (MainActivity::class.java to mapOf("ROUTE_URL" to "wt://rewards")),
            "wt://tours" to (MainActivity::class.java to mapOf("ROUTE_URL" to "wt://tours")),
            "wt://map" to (MainActivity::class.java to mapOf("ROUTE_URL" to "wt://map")),
            "wt://settings" to (MainActivity::class.java to mapOf("ROUTE_URL" to "wt://settings")),
            "https://example.org/visit" to (FinestWebViewActivity::class.java to
                mapOf("com.thefinestartist.finestwebview.URL" to "https://example.org/visit")),
        )
        for ((url, expected) in screens) {
            // handleUrl returns true for a handled link; the last argument is the calling page,
            // which the fade link passes on as BUNDLE_ID page-welcome.
            assertTrue(url, handleUrl(activity, false, url, null, "page-welcome"))
            // Takes the oldest recorded start off the queue, so each link is checked against its
            // own intent.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(url, expected.first.name, started?.component?.className)
            for ((key, value) in expected.second) {
                // Compared with equals, so the Boolean reuse flag must match as well: true only
                // for the link with ?reuseview.
                assertEquals("$url $key", value, started.extras!!.get(key))
            }
        }
        // MainActivity shows the module of a routed link as a fragment.
        val modules = listOf(
            "wt://hunt/hunt-park" to (TreasureHuntFragment::class.java to (TreasureHuntFragment.HUNT_ID_EXTRA to "hunt-park")),
            "wt://rewards" to (RewardsFragment::class.java to null),
            "wt://tours" to (ContentThemeSelectorFragment::class.java to null),
            "wt://map" to (OnlineMapFragment::class.java to null),
            "wt://trail/trail-oak" to (OnlineMapFragment::class.java to ("ROUTE_BUNDLE_ID_EXTRA" to "trail-oak")),
            "wt://trails" to (TrailCardsFragment::class.java to null),
            "wt://badges" to (BadgeGroupsFragment::class.java to null),
            "wt://settings" to (SettingsFragment::class.java to null),
            "wt://places" to (PlacesListFragment::class.java to null),
            "wt://search" to (SearchFragment::class.java to null),
            "wt://souvenir/place-eye" to (SouvenirTakePhotoFragment::class.java to ("FRAME" to "place-eye")),
            "wt://wpcategory/places" to (WordPressCategoryFragment::class.java to ("TAXONOMY" to "places")),
        )
        // The second value fragmentForModule returns is not checked here.
        for ((url, expected) in modules) {
            // Unlike handleUrl, which opens TrailInfoActivity for a trail link, a routed trail
            // link here yields the map fragment with the trail's id in ROUTE_BUNDLE_ID_EXTRA.
            val (fragment, _, args) = fragmentForModule(URI.create(url))
            assertEquals(url, expected.first, fragment?.javaClass)
            // Modules paired with null have no argument to check.
            expected.second?.let { (key, value) -> assertEquals(url, value, args!!.getString(key)) }
        }

        // With a specific activity preferred, a module link opens that module's own screen.
        handleUrl(activity, true, "wt://trail", null, null)
        // With the preferred flag true, the bare trail module link opens TrailCardsActivity rather
        // than going through MainActivity.
        assertEquals(TrailCardsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A trail that is not in the content is not handled, so handleUrl returns false.
        assertFalse(handleUrl(activity, false, "wt://trail/unknown", null, null))

        // Actions: reset and unlock ask first, in a dialog.
        val trails = TrailCompletionManager(activity)
        // Records a check-in so that the reset has something to remove.
        trails.storeTrailCheckin("place-eye", "trail-riverside")
        handleUrl(activity, false, "wt://action-trail-reset/trail-riverside", null, null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the dialog's click handler before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button carries out the reset, so the check-in is gone.
        assertFalse(trails.isPlaceCompletedForTrail("place-eye", "trail-riverside"))

        handleUrl(activity, false, "wt://action-unlock-trail/trail-riverside", null, null)
        val unlock = ShadowDialog.getLatestDialog() as AlertDialog
        // The unlock dialog's field has no known id, so findEditText locates it; this code unlocks
        // the trail in the test content.
        findEditText(unlock.window!!.decorView)!!.setText("0405")
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Unlocking both makes the trail the active one and marks it completed.
        assertEquals("trail-riverside", trails.activeTrail())
        assertTrue(trails.isTrailCompleted("trail-riverside"))

        // Logging to a file, and sharing that log.
        LogConfigurator.logFile(activity).delete()
        // From here on, log lines are written to the log file.
        handleUrl(activity, false, "wt://action-logging-on", null, null)
        Log.d("IntentBuilderTest", "a line for the log")
        // Sharing wraps a send intent in a chooser; the logged line must appear in its text.
        handleUrl(activity, false, "wt://action-share-log", null, null)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("a line for the log"))
        // After logging is turned off and the file deleted, a new log line must not recreate the
        // file.
        handleUrl(activity, false, "wt://action-logging-off", null, null)
        LogConfigurator.logFile(activity).delete()
        Log.d("IntentBuilderTest", "not logged")
        assertFalse(LogConfigurator.logFile(activity).exists())
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
