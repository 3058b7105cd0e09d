/*
 * Checks smaller model rules one per test: check-ins without a location, ordered trails, badge
 * mode, language fallback and content-theme filtering, reward dates and redemption, trail
 * passwords, survey state encoding and treasure hunt reset. Content is reinstalled before each
 * test and the theme dropped after, since several tests change theme keys through
 * TestContent.setTheme.
 */
package uk.co.lanbetro.core.model

import android.Manifest
import android.app.Application
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.trails.TrailPassword
import uk.co.lanbetro.core.services.LocationService

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestContent.install()
    }

    @After
    fun tearDown() {
        TestContent.resetTheme()
    }

    /**
     * Looks a bundle up with no type filter and fails at once if it is missing.
     */
    private fun <T : LanbeTroBundle> bundle(id: String, container: String, cls: Class<T>) =
        LanbeTroBundleManager.getBundle(app, id, container, null, cls)!!

    @Test
    fun withoutALocationOnlyARecentVisitAllowsACheckIn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val place = bundle("place-eye", PageBundle.CONTAINER, PageBundle::class.java)
        val checkIns = CheckInManager(app)
        val results = mutableListOf<Boolean>()
        // No location is simulated, so the first answer is false; after trackUserVisitedPlace
        // records a visit, the same question gives true.
        checkIns.determineIfCanCheckIn(place) { results += it }
        shadowOf(Looper.getMainLooper()).idle()
        checkIns.trackUserVisitedPlace(place)
        checkIns.determineIfCanCheckIn(place) { results += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), results)
        assertTrue(checkIns.checkInToday(place))
        // checkInToday records at most one check-in per day, so a second call on the same day
        // returns false and the count stays at 1.
        assertFalse(checkIns.checkInToday(place))
        assertEquals(1, checkIns.numberOfCheckIns(place))
    }

    @Test
    fun orderedCheckInsMustFollowTheTrail() {
        TestContent.setTheme("modules.trails.checkin_ordered" to true)
        val trails = TrailCompletionManager(app)
        trails.startTrail("trail-riverside")
        val place = { id: String -> bundle(id, PageBundle.CONTAINER, PageBundle::class.java) }
        // Somerset is the fourth waypoint, so with checkin_ordered it is refused before the ones
        // ahead of it are done.
        assertFalse(trails.handleAutoCheckIn(app, place("place-somerset")))
        assertTrue(trails.handleAutoCheckIn(app, place("place-westminster")))
        assertTrue(trails.handleAutoCheckIn(app, place("place-eye")))
        // The unlinked cafe waypoint between the eye and Somerset House is not waited for.
        assertTrue(trails.handleAutoCheckIn(app, place("place-somerset")))
        assertTrue(trails.isTrailCompleted())
        // A page has no badge groups; it is not related to the active trail.
        assertFalse(LocationService.isPlaceRelatedToActiveTrail(app,
            LanbeTroBundleManager.getBundle(app, "page-welcome", PageBundle.CONTAINER, null, PageBundle::class.java)!!))
    }

    @Test
    fun inBadgeModeACheckInAwardsPlaceAndGroupBadges() {
        // Badge mode needs the award titles and messages; the %s placeholders are filled in when
        // badges are given.
        TestContent.setTheme(
            "modules.trails.checkin_type" to "badge",
            "modules.badges.badge_awarded_title" to "Badge",
            "modules.badges.badge_awarded_message" to "%s badge for %s",
            "modules.badges.badge_group_awarded_title" to "Group",
            "modules.badges.badge_group_awarded_message" to "All of %s",
            "modules.badges.badge_group_all_awarded_title" to "All",
            "modules.badges.badge_group_all_awarded_body" to "Every badge",
        )
        val trails = TrailCompletionManager(app)
        trails.startTrail("trail-riverside")
        val badges = LanbeTroBundleManager.getSingletonBundle(app, BadgesBundle.CONTAINER, BadgesBundle::class.java)
        val river = badges.getBadgeGroupWithId("river")!!
        val checkIns = CheckInManager(app)
        for (id in listOf("place-westminster", "place-eye", "place-somerset")) {
            // Checked before each check-in, so the group badge is missing until all three places
            // are done.
            assertFalse(checkIns.userHasBadgeForBadgeGroup(river))
            assertTrue(trails.handleAutoCheckIn(app, bundle(id, PageBundle.CONTAINER, PageBundle::class.java)))
        }
        assertTrue(checkIns.userHasBadgeForBadgeGroup(river))
        assertEquals(3, checkIns.numberOfBadgesUserHasInBadgeGroup(river))
        // A place already badged is refused a second time.
        assertFalse(trails.handleAutoCheckIn(app, bundle("place-eye", PageBundle.CONTAINER, PageBundle::class.java)))
    }

    @Test
    fun languageAndContentThemeChooseWhatLoads() {
        // commit() writes synchronously, so the next setup call reads "cy" at once.
        app.getSharedPreferences("language", 0).edit().putString("current_language", "cy").commit()
        Localiser.setupCurrentLanguageFromSystem(app)
        try {
            assertEquals("cy", Localiser.getCurrentLanguage())
            // Written in English only, so read from its English folder.
            assertEquals("Old Oak", bundle("place-oak", PageBundle.CONTAINER, PageBundle::class.java).title)
        } finally {
            // Restores the system language even if an assertion fails, so other tests keep loading
            // English content.
            app.getSharedPreferences("language", 0).edit().clear().commit()
            Localiser.setupCurrentLanguageFromSystem(app)
        }
        val places = { LanbeTroBundleManager.getBundles(app, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java).map { it.bundleId } }
        assertTrue(places().contains("place-oak"))
        // place-oak belongs to theme-history only, so choosing theme-nature filters it out of the
        // list.
        LanbeTroBundleManager.setSelectedContentTheme(app, bundle("theme-nature", ContentThemeBundle.CONTAINER, ContentThemeBundle::class.java))
        assertEquals(listOf("place-westminster", "place-eye", "place-somerset"), places())
        LanbeTroBundleManager.setSelectedContentTheme(app, bundle("theme-history", ContentThemeBundle.CONTAINER, ContentThemeBundle::class.java))
        assertTrue(places().contains("place-oak"))
    }

    @Test
    fun rewardsAreValidBetweenTheirDatesAndRedeemedByTheirUsage() {
        val rewards = bundle("reward1", RewardBundle.CONTAINER, RewardBundle::class.java)
        val welcome = rewards.rewards.first { it.rewardId == "welcome" }
        // Parsed in the JVM's default time zone. The minute before the start is invalid and the
        // start minute is valid, so the start bound is inclusive; the end falls between the last
        // two samples.
        val date = { text: String -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text)!! }
        assertEquals(listOf(false, true, true, true, false),
            listOf("2020-01-01 11:59", "2020-01-01 12:00", "2020-01-15 00:00", "2020-01-31 12:15", "2020-01-31 12:31")
                .map { welcome.isValid(date(it)) })
        // The form without an argument checks against the current time.
        assertTrue(rewards.rewards.first { it.rewardId == "river-tea" }.isValid())

        // No trail and no custom awarder: always available; a custom-awarded one waits for its awarder.
        assertTrue(rewards.isRewardAvailable("welcome"))
        assertFalse(rewards.isRewardAvailable("hunt-prize"))
        // After one redemption each, river-tea can no longer be redeemed but welcome still can, so
        // each reward's usage decides how often it may be redeemed.
        rewards.redeemReward("river-tea")
        rewards.redeemReward("welcome")
        assertFalse(rewards.isRewardRedeemable("river-tea"))
        assertTrue(rewards.isRewardRedeemable("welcome"))
    }

    @Test
    fun trailPasswordsComeFromBadgeGroups() {
        val oak = bundle("trail-oak", TrailBundle.CONTAINER, TrailBundle::class.java)
        val riverside = bundle("trail-riverside", TrailBundle.CONTAINER, TrailBundle::class.java)
        // Only trail-oak has a password group, "_password_oak".
        assertEquals(listOf(true, false), listOf(oak, riverside).map { TrailPassword.hasPassword(it) })
        assertTrue(TrailPassword.passwordsForTrail(oak).single().matches("oak"))
    }

    @Test
    fun surveyStateKeepsSubmissionAndAnswers() {
        // An empty string decodes to a fresh state; its two flags survive an encode and decode
        // round trip.
        val empty = SurveyState.decode(SurveyState.decode("").apply { isAvailable = true; isSubmitted = true }.encode())
        assertTrue(empty.isAvailable && empty.isSubmitted)
        val state = SurveyState.decode("").apply { isAvailable = true; answers["q2"] = "tea; cake = good" }
        // The ';' and '=' inside the answer come back intact, so the encoding escapes its own
        // separators.
        assertEquals(mapOf("q2" to "tea; cake = good"), SurveyState.decode(state.encode()).answers)
        // An answer saved as typed, before separators were escaped, reads the same.
        assertEquals(mapOf("q2" to "1+1 is 100%"), SurveyState.decode("f;q2=1+1 is 100%").answers)
    }

    @Test
    fun resettingAHuntKeepsTheOtherHuntsUnlocks() {
        // Makes a second hunt by copying hunt-park's folder and replacing its id inside the copied
        // metadata.
        val root = java.io.File(LanbeTroBundleManager.rootBundlesPath(app), TreasureHuntBundle.CONTAINER)
        java.io.File(root, "hunt-park").copyRecursively(java.io.File(root, "hunt-lake"))
        java.io.File(root, "hunt-lake/en/metadata.json").run { writeText(readText().replace("hunt-park", "hunt-lake")) }
        val (park, lake) = listOf("hunt-park", "hunt-lake").map { bundle(it, TreasureHuntBundle.CONTAINER, TreasureHuntBundle::class.java) }
        park.unlockItem(park.items[0])
        lake.unlockItem(lake.items[0])
        // Resetting the park hunt clears only its own unlocks; the lake hunt's unlock stays.
        park.reset()
        assertFalse(park.isItemUnlocked(park.items[0]))
        assertTrue(lake.isItemUnlocked(lake.items[0]))
    }
}
