/*
 * Robolectric tests of the app shell: the MainActivity launch paths, its bottom tab bar, URL
 * routing, and each single-screen host activity. Screens are started through start, which binds
 * the test audio service, builds the activity through its full setup and drains the main looper.
 * That way fragment transactions and posted work have finished before anything is asserted.
 * laterStart installs content and sets "first_run_done" before launching, which separates later
 * starts from first starts. The first-start tests instead walk the language dialog, onboarding and
 * updater in turn by reading each next started intent. tearDown resets the theme, because several
 * tests change theme settings through TestContent.setTheme.
 */
package uk.co.lanbetro.core.shell

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestApp
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.modules.additionalcontent.VideoPlayerActivity
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.modules.animated.AnimatedImageFragment
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment
import uk.co.lanbetro.core.modules.badges.BadgeGroupsResetActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsResetFragment
import uk.co.lanbetro.core.modules.badges.BadgesActivity
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.explore.ExploreActivity
import uk.co.lanbetro.core.modules.explore.ExploreFragment
import uk.co.lanbetro.core.modules.mapping.LocationDebugActivity
import uk.co.lanbetro.core.modules.mapping.LocationDebugFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.mapping.RouteDescriptionActivity
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsActivity
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.quiz.QuizActivity
import uk.co.lanbetro.core.modules.quiz.QuizIntroFragment
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.modules.rewards.RewardsActivity
import uk.co.lanbetro.core.modules.rewards.RewardsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.search.SearchActivity
import uk.co.lanbetro.core.modules.search.SearchFragment
import uk.co.lanbetro.core.modules.settings.SettingsActivity
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity
import uk.co.lanbetro.core.modules.soundimage.SoundImageAudioPlayerFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderActivity
import uk.co.lanbetro.core.modules.staticimagefader.StaticImageFaderFragment
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.survey.SurveyFragment
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment
import uk.co.lanbetro.core.modules.terms.TermsActivity
import uk.co.lanbetro.core.modules.terms.TermsFragment
import uk.co.lanbetro.core.modules.trails.TrailActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.tutorial.TutorialFragment
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.modules.webpage.WebPageFragment
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryFragment
import uk.co.lanbetro.core.updater.latestDialog
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.runScreen
import uk.co.lanbetro.core.updater.startCmsServer

/**
 * The app shell as Android runs it: the launcher's first and later starts, the tab bar of the
 * theme's "tabs" (Trails, Map, Places, Settings) and the activities that host one screen each.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The intent the home-screen launcher sends: ACTION_MAIN with the launcher category, aimed at
     * MainActivity.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    @After
    fun tearDown() = TestContent.resetTheme()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The activity class comes from the intent's component name, so the intent must be explicit; a
     * missing component fails at the !! before any activity is built.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): FragmentActivity {
        // Binds the test audio service first, so screens that use audio find it when they start.
        TestApp.bindAudioService()
        // setup takes the activity through create, start and resume, and the idle that follows
        // lets fragment transactions and posted work complete.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<FragmentActivity>, intent).setup().get().also { idle() }
    }

    /** A later start: the first run is done, as MainActivity marks it. */
    private fun laterStart(intent: Intent = launcher): MainActivity {
        firstRunDone()
        return start(intent) as MainActivity
    }

    private fun firstRunDone() {
        TestContent.install()
        // commit writes synchronously, so the flag is in place before the activity reads it on
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
    }

    /**
     * Tab fragments that are not selected stay added but hidden, so only the visible ones count as
     * shown.
     */
    private fun shownFragments(activity: FragmentActivity): List<Fragment> =
        activity.supportFragmentManager.fragments.filter { it.isVisible }

    @Test
    fun firstStartAsksTheLanguageThenOnboardsAndUpdatesThenShowsTheTabs() {
        val server = startCmsServer()
        try {
            val main = start(launcher)
            // The first start opens a language dialog; choosing its first item makes MainActivity
            // finish and hand on to onboarding.
            shadowOf(latestDialog()!!).clickOnItem(0)
            idle()
            assertTrue(main.isFinishing)

            val onboarding = start(nextAppScreen()!!.also { assertEquals(OnboardingActivity::class.java.name, it.component!!.className) })
            val primary = onboarding.findViewById<TextView>(R.id.btnPrimary)
            // Two taps on the primary button move through the onboarding pages to the step that
            // requests location permission.
            primary.performClick()
            idle()
            primary.performClick()
            idle()
            val request = shadowOf(onboarding).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // IntArray(size) is all zeros, and 0 is PERMISSION_GRANTED, so the activity receives a
            // grant for every permission it asked for.
            onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            idle()

            val update = nextAppScreen()!!
            assertEquals(UpdaterActivity::class.java.name, update.component!!.className)
            // runScreen plays out the updater; the second element of its pair is the intent the
            // updater starts next, which is the home screen.
            val home = runScreen(update).second!!
            val tabs = start(home).findViewById<BottomNavigationView>(R.id.bottom_navigation)
            assertEquals(View.VISIBLE, tabs.visibility)
            assertEquals(5, tabs.menu.size())
        } finally {
            server.stop()
        }
    }

    @Test
    fun laterStartGoesStraightToTheFirstTab() {
        val main = laterStart()

        assertFalse(main.isFinishing)
        // On a later start MainActivity starts no other screen, neither onboarding nor the
        // updater.
        assertNull(nextAppScreen())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_navigation).visibility)
        // The theme's tutorial over it, once.
        assertEquals(listOf(TrailCardsFragment::class.java, TutorialFragment::class.java), shownFragments(main).map { it.javaClass })
        assertTrue(uk.co.lanbetro.core.updater.visibleText(main.window.decorView).contains("Riverside"))
    }

    @Test
    fun eachTabShowsItsModule() {
        val main = laterStart()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val modules = listOf(TrailCardsFragment::class.java, OnlineMapFragment::class.java, TagsListFragment::class.java, SettingsFragment::class.java, RichContentFragment::class.java)
        // The More tab's page, as the sample content has it.
        File(LanbeTroBundleManager.rootBundlesPath(app), "PageBundles/page-more/en").apply { mkdirs() }.resolve("metadata.json")
            .writeText("""{"title": "More", "version": 1, "order": 0, "type": "page", "contentItems": []}""")
        // The bundle manager caches bundles it has read, so without clearing the cache the page
        // written above would not be seen.
        LanbeTroBundleManager.clearCache()

        val labels = listOf("Trails", "Map", "Places", "Settings", "More")
        assertEquals(labels, (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        // Selects each tab by its position as item id and checks that only that tab's module is
        // visible and that the title matches the tab label.
        for ((index, module) in modules.withIndex()) {
            tabs.selectedItemId = index
            idle()
            assertEquals("tab $index", listOf(module), shownFragments(main).map { it.javaClass })
            assertEquals(labels[index], main.title.toString())
        }
        // A tab chosen again shows the fragment it showed before.
        val trails = main.supportFragmentManager.findFragmentByTag("0")
        tabs.selectedItemId = 0
        idle()
        // The list compares fragment instances, so this holds only if the same instance is shown
        // again rather than a new one.
        assertEquals(listOf(trails), shownFragments(main))
        assertEquals("Trails", main.title.toString())
    }

    @Test
    fun eachHostActivityOpensItsScreenWithTheExtrasItIsGiven() {
        TestContent.install()
        // As after onboarding, where the visitor allowed location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val page = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"
        val trailId = TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID
        // Host, its extras, the screen it opens and the arguments that screen gets (its extras when null).
        val hosts: List<Triple<Class<out Activity>, Bundle, Pair<Class<out Fragment>, Bundle?>>> = listOf(
            Triple(OnlineMapActivity::class.java, bundleOf("ROUTE_BUNDLE_ID_EXTRA" to "trail-riverside", "SHOW_ONLY_ROUTE_EXTRA" to true), OnlineMapFragment::class.java to null),
            Triple(LocationDebugActivity::class.java, Bundle(), LocationDebugFragment::class.java to null),
            Triple(RouteDescriptionActivity::class.java, bundleOf("EXTRA_ROUTE_ID" to "trail-riverside"), TrailInfoFragment::class.java to bundleOf(trailId to "trail-riverside")),
            Triple(PlaceActivity::class.java, bundleOf(page to "place-eye"), RichContentFragment::class.java to null),
            Triple(PlacesListActivity::class.java, bundleOf(PlacesListFragment.EXTRA_TITLE to "Bridges"), PlacesListFragment::class.java to null),
            Triple(RichContentActivity::class.java, bundleOf(page to "page-welcome"), RichContentFragment::class.java to null),
            Triple(TrailInfoActivity::class.java, bundleOf(trailId to "trail-riverside"), TrailInfoFragment::class.java to null),
            Triple(TrailActivity::class.java, bundleOf("TRAIL_ID" to "trail-riverside"), TrailInfoFragment::class.java to bundleOf(trailId to "trail-riverside")),
            Triple(TrailsListActivity::class.java, Bundle(), TrailsListFragment::class.java to null),
            Triple(TrailCardsActivity::class.java, bundleOf(TrailCardsFragment.ARG_TRAIL_IDS to arrayListOf("trail-oak")), TrailCardsFragment::class.java to null),
            Triple(ExploreActivity::class.java, bundleOf("TRAIL_BUNDLEIDS_ARG" to arrayListOf("trail-riverside"), "PLACE_BUNDLEIDS_ARG" to arrayListOf("place-oak")), ExploreFragment::class.java to null),
            Triple(SearchActivity::class.java, Bundle(), SearchFragment::class.java to null),
            Triple(QuizActivity::class.java, bundleOf("ARG_QUIZ_BUNDLE_ID" to "quiz-riverside"), QuizIntroFragment::class.java to null),
            Triple(RewardsActivity::class.java, Bundle(), RewardsFragment::class.java to null),
            Triple(RewardDescriptionActivity::class.java, bundleOf(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID to "reward1", RewardDescriptionFragment.EXTRA_REWARD_ID to "welcome"), RewardDescriptionFragment::class.java to null),
            Triple(SurveyActivity::class.java, bundleOf(SurveyFragment.ARG_SURVEY_ID to "survey-riverside", SurveyFragment.ARG_RELATED_ITEMS to "trail-riverside"), SurveyFragment::class.java to null),
            Triple(SettingsActivity::class.java, Bundle(), SettingsFragment::class.java to null),
            Triple(TermsActivity::class.java, Bundle(), TermsFragment::class.java to null),
            Triple(ContentThemeSelectorActivity::class.java, Bundle(), ContentThemeSelectorFragment::class.java to null),
            Triple(BadgeGroupsActivity::class.java, Bundle(), BadgeGroupsFragment::class.java to null),
            Triple(BadgesActivity::class.java, bundleOf("BADGE_ID" to "river"), PlacesListFragment::class.java to bundleOf(PlacesListFragment.EXTRA_BADGES to arrayListOf("river"))),
            Triple(BadgeGroupsResetActivity::class.java, Bundle(), BadgeGroupsResetFragment::class.java to null),
            Triple(NatureFriendsActivity::class.java, Bundle(), NatureFriendsFragment::class.java to null),
            Triple(NoticeboardActivity::class.java, Bundle(), NoticeboardFragment::class.java to null),
            Triple(AudioFullscreenPlayerActivity::class.java, Bundle(), AudioFullscreenPlayerFragment::class.java to null),
            Triple(SoundImageActivity::class.java, bundleOf(SoundImageAudioPlayerFragment.ARG_SOUND_IMAGE_NAME to "garden"), SoundImageAudioPlayerFragment::class.java to null),
            Triple(AnimatedImageActivity::class.java, bundleOf(AnimatedImageFragment.ARG_IMAGE_NAME to "animated/sample.gif"), AnimatedImageFragment::class.java to null),
            Triple(VideoPlayerActivity::class.java, bundleOf("URL" to "https://example.org/video.mp4"), WebPageFragment::class.java to bundleOf(WebPageFragment.ARG_URL to "https://example.org/video.mp4")),
            Triple(WordPressCategoryActivity::class.java, bundleOf(WordPressCategoryFragment.ARG_TAXONOMY to "places"), WordPressCategoryFragment::class.java to null),
            Triple(SouvenirActivity::class.java, bundleOf(SouvenirTakePhotoFragment.ARG_FRAME to "place-eye"), SouvenirTakePhotoFragment::class.java to null),
            Triple(StaticImageFaderActivity::class.java, bundleOf("BUNDLE_ID" to "page-welcome", "IMAGE1_PATH" to "one.png", "IMAGE2_PATH" to "two.png"), StaticImageFaderFragment::class.java to null),
            Triple(ExpertIntroActivity::class.java, Bundle(), ExpertIntroFragment::class.java to null),
        )
        // Runs every host and collects a failure description for each, so a single assertion
        // reports all the broken hosts together instead of stopping at the first.
        val failures = hosts.mapNotNull { (host, extras, screen) ->
            val result = runCatching {
                // Android starts only the activities of the manifest.
                app.packageManager.getActivityInfo(android.content.ComponentName(app, host), 0)
                val activity = start(Intent(app, host).putExtras(extras))
                // Host activities put their screen under the tag "MAIN_FRAGMENT".
                val fragment = activity.supportFragmentManager.findFragmentByTag("MAIN_FRAGMENT")
                val expected = screen.second ?: extras
                val given = fragment?.arguments ?: Bundle()
                when {
                    // A null fragment also takes this branch, reported as "shows null".
                    fragment?.javaClass != screen.first -> "shows ${fragment?.javaClass?.simpleName}"
                    !fragment.isVisible -> "screen not shown"
                    // Only keys in the expected bundle are compared; extra arguments the fragment
                    // received are ignored.
                    expected.keySet().any { expected.get(it) != given.get(it) } -> "arguments $given"
                    else -> null
                }
            }
            (result.exceptionOrNull()?.let { "$it at ${it.stackTrace.firstOrNull { e -> e.className.startsWith("uk.co") }}" } ?: result.getOrNull())
                ?.let { "${host.simpleName}: $it" }
        }
        // Comparing against an empty string makes the failure message list every failing host, one
        // per line.
        assertEquals("", failures.joinToString("\n"))
    }

    @Test
    fun aRoutedUrlSelectsTheTabOfItsModuleUnlessAskedToShowItsOwnScreen() {
        val onTab = laterStart(Intent(launcher).putExtra(MainActivity.ROUTE_URL, "wt://map"))
        assertEquals(1, onTab.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals(listOf(onTab.supportFragmentManager.findFragmentByTag("1")), shownFragments(onTab))

        // The start preferences set by laterStart persist, so this is also a later start; with
        // SHOW_INTENT_FRAGMENT the map is shown as its own fragment, tagged "map", instead of as a
        // tab.
        val own = start(Intent(launcher).putExtra(MainActivity.ROUTE_URL, "wt://map").putExtra(MainActivity.SHOW_INTENT_FRAGMENT, true))
        assertEquals(listOf(own.supportFragmentManager.findFragmentByTag("map")!!), shownFragments(own))
        assertTrue(shownFragments(own)[0] is OnlineMapFragment)

        // A module with neither a tab nor a screen that shows in the tabs opens its own activity.
        start(Intent(launcher).putExtra(MainActivity.ROUTE_URL, "wt://quiz/quiz-riverside"))
        val quiz = nextAppScreen()!!
        assertEquals(QuizActivity::class.java.name to "quiz-riverside", quiz.component!!.className to quiz.getStringExtra("ARG_QUIZ_BUNDLE_ID"))
    }

    @Test
    fun firstStartWithoutOnboardingUpdatesOrGoesStraightIn() {
        TestContent.install()
        // Removing the onboarding screens and disabling the language selector leaves the updater
        // as the only first-start step.
        TestContent.setTheme("modules.onboarding.screens" to null, "modules.language_selector.enabled" to false)
        val main = start(launcher)
        assertTrue(main.isFinishing)
        val update = nextAppScreen()!!
        assertEquals(UpdaterActivity::class.java.name, update.component!!.className)
        // The default of true means a missing extra would fail this check, so the extra must be
        // present and false.
        assertFalse(update.getBooleanExtra("SKIP_UPDATE_CHECK", true))

        // With no updater either, this start (and every later one) shows the tabs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        TestContent.setTheme("modules.updater.enabled" to false)
        val direct = start(launcher)
        assertFalse(direct.isFinishing)
        // With no first-start steps left, MainActivity shows the tabs directly and records the
        // first run itself.
        assertEquals(listOf(TrailCardsFragment::class.java, TutorialFragment::class.java), shownFragments(direct).map { it.javaClass })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_run_done", false))
    }

    @Test
    fun aRecreatedScreenKeepsWhatItShowed() {
        firstRunDone()
        TestApp.bindAudioService()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        idle()
        // Selects the third tab, Places, before the activity is recreated.
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 2
        idle()
        // Recreation runs MainActivity through its saved-state path, so the tab selection and
        // shown fragment must come back from the saved state.
        controller.recreate()
        idle()
        val main = controller.get()
        assertEquals(2, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals(listOf(TagsListFragment::class.java), shownFragments(main).map { it.javaClass })

        val host = Robolectric.buildActivity(TrailInfoActivity::class.java,
                Intent(app, TrailInfoActivity::class.java).putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, "trail-riverside")).setup()
        idle()
        host.recreate()
        idle()
        // Filtering by tag and expecting exactly one entry checks that recreation restores the
        // host's screen and does not add a second one, and that the restored screen keeps its
        // arguments.
        val screens = host.get().supportFragmentManager.fragments.filter { it.tag == "MAIN_FRAGMENT" }
        assertEquals(listOf("trail-riverside"), screens.map { it.arguments!!.getString(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID) })
    }
}
