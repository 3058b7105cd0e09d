/*
 * Holds one analytics event: a name, an optional bundle identifier and optional string attributes
 * that default to null. The companion keeps the event names as constants for callers to pass as
 * name. Services receive the string values, not the constant names, and some differ:
 * EVENT_TRAIL_INFO_SCREEN_VIEWED sends "TrailOverviewViewed" and EVENT_TRAIL_DETAILS_SCREEN_VIEWED
 * sends "TrailDetailsViewed".
 */
package uk.co.lanbetro.core.modules.analytics

class AnalyticsEvent(
    val name: String,
    val bundleId: String?,
    val customAttributes: Map<String, String>? = null
) {
    companion object {
        const val EVENT_BEACON_CHECK_IN = "BeaconCheckIn"
        const val EVENT_NOTIFICATION_VIEWED = "NotificationViewed"
        const val EVENT_PAGE_VIEWED = "PageViewed"
        const val EVENT_PLACE_VIEWED = "PlaceViewed"
        const val EVENT_PLACE_VISITED = "PlaceVisited"
        const val EVENT_TRAIL_CHECKIN = "TrailCheckIn"
        const val EVENT_TRAIL_COMPLETED = "TrailCompleted"
        const val EVENT_TRAIL_VIEWED = "TrailViewed"
        const val EVENT_TRAIL_INFO_SCREEN_VIEWED = "TrailOverviewViewed"
        const val EVENT_TRAIL_DETAILS_SCREEN_VIEWED = "TrailDetailsViewed"
        const val EVENT_ROUTE_SECTION_COMPLETED = "RouteSectionCompleted"
        const val EVENT_HUNT_INTRO_VIEWED = "HuntIntroViewed"
        const val EVENT_HUNT_ITEM_UNLOCKED = "HuntItemUnlocked"
        const val EVENT_QUIZ_VIEWED = "QuizViewed"
        const val EVENT_HALF_QUESTIONS_CORRECT = "QuizHalfQuestionsCorrect"
        const val EVENT_TWO_OR_MORE_QUESTIONS_CORRECT = "QuizTwoOrMoreQuestionsCorrect"
        const val EVENT_BADGE_AWARDED = "BadgeAwarded"
        const val EVENT_ADDITIONAL_CONTENT_VIEWED = "AdditionalContentViewed"
        const val EVENT_REWARD_ATTAINED = "RewardAttained"

        const val EVENT_SOUVENIR_PHOTO_TAKEN = "SouvenirPhotoTaken"

        const val EVENT_ADDITIONAL_CONTENT_BANNER = "AdditionalContentBanner"
    }
}
