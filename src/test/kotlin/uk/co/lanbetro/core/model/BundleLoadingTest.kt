/*
 * Loads one bundle of each kind from the sample content and checks the fields parsed from
 * metadata.json and, for trails, from the KML. setUp reinstalls the content before each test,
 * which also empties the bundle cache, so every lookup reads from disk. Most lookups go through
 * LanbeTroBundleManager.getBundle or getBundles by id, container, type and class; the badges
 * bundle is fetched as a singleton by container alone.
 */
package uk.co.lanbetro.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.TestContent

@RunWith(RobolectricTestRunner::class)
class BundleLoadingTest {
    /**
     * The Robolectric application, used as the context for every lookup.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestContent.install()
    }

    @Test
    fun bundlesOfEveryKindLoadFromDisk() {
        // With TYPE_PLACE, only places come back, in this order; page-welcome shares the container
        // but is left out.
        val places = LanbeTroBundleManager.getBundles(context, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java)
        assertEquals(listOf("place-westminster", "place-eye", "place-somerset", "place-oak"), places.map { it.bundleId })
        val westminster = places[0]
        assertTrue(westminster.isPlace)
        assertEquals(51.5007, westminster.latitude, 1e-6)
        // The 1e-6 delta allows for floating-point parsing.
        assertEquals(50.0, westminster.triggerRadius, 1e-6)
        assertEquals("pin_river", westminster.pinName)
        assertEquals(listOf(ContentType.IMAGE, ContentType.AUDIO, ContentType.AUDIO), westminster.contentItems.map { it.type })
        val page = LanbeTroBundleManager.getBundle(context, "page-welcome", PageBundle.CONTAINER, PageBundle.TYPE_PAGE, PageBundle::class.java)!!
        assertTrue(page.isPage)
        assertEquals("Welcome", page.title)

        // A null type puts no type filter on the lookup.
        val trail = LanbeTroBundleManager.getBundle(context, "trail-riverside", TrailBundle.CONTAINER, null, TrailBundle::class.java)!!
        assertEquals("Riverside Walk", trail.title)
        assertEquals(5, trail.trackPoints.size)
        // The KML holds 5 track points and 4 waypoints, one more waypoint than the trail has
        // places.
        assertEquals(4, trail.wayPoints.size)
        assertEquals("Cafe stop", trail.getWaypointTitle(2))
        // The unlinked cafe waypoint at index 2 maps to an empty string, so this array stays
        // aligned with waypoint indexes.
        assertEquals(listOf("place-westminster", "place-eye", "", "place-somerset"), trail.placeIdsWithLinkedWaypoints.toList())
        val oak = LanbeTroBundleManager.getBundle(context, "trail-oak", TrailBundle.CONTAINER, null, TrailBundle::class.java)!!
        assertEquals(listOf("place-oak"), oak.placeIdsWithLinkedWaypoints.toList())
        // This group is what TrailPassword reads as the trail's password.
        assertTrue(oak.badgeGroups.contains("_password_oak"))

        val quiz = LanbeTroBundleManager.getBundle(context, "quiz-riverside", QuizBundle.CONTAINER, QuizBundle.TYPE, QuizBundle::class.java)!!
        assertEquals(2, quiz.quiz!!.questions.size)
        // The trail itself is enough to find its quiz id.
        assertEquals("quiz-riverside", QuizBundle.associatedQuizId(context, trail))

        val rewards = LanbeTroBundleManager.getBundle(context, "reward1", RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java)!!
        assertEquals(listOf("river-tea", "welcome", "hunt-prize"), rewards.rewards.map { it.rewardId })
        // Of the three rewards, river-tea is the one tied to trail-riverside.
        assertEquals("river-tea", rewards.rewardForTrail(trail)!!.rewardId)

        val survey = LanbeTroBundleManager.getBundle(context, "survey-riverside", SurveyBundle.CONTAINER, SurveyBundle.TYPE, SurveyBundle::class.java)!!
        // The survey's availability data holds the id of the trail that unlocks it.
        assertEquals("trail-riverside", survey.data!!.availability.data)

        val hunt = LanbeTroBundleManager.getBundle(context, "hunt-park", TreasureHuntBundle.CONTAINER, TreasureHuntBundle.TYPE, TreasureHuntBundle::class.java)!!
        // Items keep their order; the second has no beacon and reads as null.
        assertEquals(listOf("beacon-oak", null), hunt.items.map { it.beacon })
        assertEquals("hunt-prize", hunt.rewardId)

        val themes = LanbeTroBundleManager.getBundles(context, ContentThemeBundle.CONTAINER, ContentThemeBundle.TYPE, ContentThemeBundle::class.java)
        assertEquals(listOf("History", "Nature"), themes.map { it.title })

        val links = LanbeTroBundleManager.getBundle(context, "linkscreen0", LinkScreenBundle.CONTAINER, LinkScreenBundle.TYPE, LinkScreenBundle::class.java)!!
        assertEquals("wt://place/place-eye", links.groups[0].items[1].uriString)
        // imagePath is a full path under the bundle's language folder, not the bare name in the
        // metadata.
        assertTrue(links.groups[0].items[0].imagePath.endsWith("linkscreen0/en/contents/images/banner-home.png"))
        assertEquals(3, links.feeds[0].limit)

        val badges = LanbeTroBundleManager.getSingletonBundle(context, BadgesBundle.CONTAINER, BadgesBundle::class.java)
        assertEquals(listOf("river", "oak"), badges.badgeGroups.map { it.id })
        // The river group counts its three places.
        assertEquals(3, badges.getBadgeGroupWithId("river")!!.numberOfPlaces)
        assertNotNull(badges.getBadgeGroupWithId("oak")!!.places.single().title)
    }
}
