package uk.co.lanbetro.core.modules.notifications

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import java.net.URI
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object NotificationHelper {

    /**
     * string becomes both the channel ID and the channel name, and notificationId is the notify
     * ID. So each type shows at most one notification at a time, and a newer one replaces the
     * older one.
     */
    enum class NotificationType(val string: String, val notificationId: Int) {
        PLACE_ALERT("place-alert", 3000),
        CHECKIN("checkin", 3001),
        REWARD("reward", 3002),
        BADGE_AWARDED("badge-awarded", 3003),
        BADGE_GROUP_AWARDED("badge-group-awarded", 3004),
        BADGE_GROUPS_ALL_AWARDED("badge-groups-all-awarded", 3005),
        SURVEY_AVAILABLE("survey-available", 3006)
    }

    fun showPlaceVisitedNotification(context: Context, place: PageBundle) {

        // Check if disabled
        if (Theme.getInstance().getBoolean("modules.location_alerts.disable_place_notifications")) {
            // Returns before anything is built, so no notification and no channel is created.
            return
        }

        // Build notification intent
        val theme = Theme.getInstance()
        val title = theme.getString("modules.location_alerts.notification_title")
        // If the theme has no message, "%s" is used, so the text becomes just the place title.
        // replace swaps every "%s": "Welcome to %s" with title "Castle" gives "Welcome to Castle".
        var content = theme.getString("modules.location_alerts.notification_message") ?: "%s"
        content = content.replace("%s", place.title)
        val url = "wt://place/" + place.bundleId
        val parent = MainActivity::class.java

        // Show it
        showNotification(
                context,
                NotificationType.PLACE_ALERT,
                title,
                content,
                R.drawable.ic_place_notification,
                url,
                null,
                parent,
                0,
                true)
    }

    /**
     * Picks where a tap leads in priority order: the survey, then the souvenir selfie, then the
     * trail map. The first two apply only when completed is true.
     */
    fun showTrailCheckInNotification(context: Context, trail: TrailBundle, message: String,
                                     completed: Boolean, iconResourceId: Int, playSound: Boolean) {

        // Check if disabled
        if (Theme.getInstance().getBoolean("modules.location_alerts.disable_checkin_notifications")) {
            return
        }

        // Build flags
        val flags = Bundle()

        // settings
        val title: String
        val url: String
        val parent: Class<out Activity>
        val theme = Theme.getInstance()

        // Completed?
        if (completed && theme.getBoolean("modules.trails.survey_on_complete")) {

            // Show survey prompt
            val surveyId = theme.getString("modules.trails.survey_id")
            url = "wt://survey/$surveyId?collection=" + trail.bundleId
            title = theme.getString("modules.trails.survey_action")
            parent = MainActivity::class.java
        } else if (completed && theme.getBoolean("modules.trails.souvenir_selfie_on_complete")) {

            // Show selfie prompt
            url = "wt://souvenir/" + trail.bundleId
            title = theme.getString("modules.trails.souvenir_selfie_action")
            parent = SouvenirActivity::class.java
        } else {

            // Show map link
            url = "wt://trail/" + trail.bundleId
            title = Theme.getInstance().getString("modules.trails.auto_checkin_title")
            parent = OnlineMapActivity::class.java
        }

        // completed flag
        if (completed) {
            // Set only for completed trails, so readers must treat a missing extra as false.
            // showNotification merges this Bundle into the intent's extras.
            flags.putBoolean("SHOW_TRAIL_COMPLETED_EXTRA", true)
        }

        // Show it
        showNotification(
                context,
                NotificationType.CHECKIN,
                title,
                message,
                iconResourceId,
                url,
                flags,
                parent,
                0,
                playSound)
    }

    /**
     * Missing survey data or availability falls back to fixed English text and a delay of 0.
     */
    fun showSurveyAvailableNotification(context: Context, survey: SurveyBundle) {

        // settings
        val notificationType = NotificationType.SURVEY_AVAILABLE
        val surveyData = survey.data
        val title = surveyData?.availability?.notificationTitle ?: "New survey available"
        val content = surveyData?.availability?.notificationBody ?: "Tap to take part"
        // notificationDelay is in seconds. showNotification uses it only to move the displayed
        // timestamp; the notification is still posted immediately.
        val url = "wt://survey/" + survey.bundleId

        // Show it
        showNotification(
                context,
                notificationType,
                title,
                content,
                R.drawable.ic_place_notification,
                url,
                null,
                MainActivity::class.java,
                surveyData?.availability?.notificationDelay ?: 0,
                true)
    }

    fun showBadgeAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        val notificationType = NotificationType.BADGE_AWARDED

        // Title
        val theme = Theme.getInstance()
        val title = theme.getString("modules.badges.badge_awarded_title")
        // The message is a format string that takes the badge group label and then the place
        // title, e.g. "%s earned at %s". Fewer specifiers leave arguments unused, but more
        // specifiers make String.format throw.
        var content = theme.getString("modules.badges.badge_awarded_message")

        // Content
        content = String.format(content, badgeGroup.label, place.title)
        val url = "wt://place/" + place.bundleId
        showNotification(
                context,
                notificationType,
                title,
                content,
                R.drawable.ic_place_notification,
                url,
                null,
                MainActivity::class.java,
                0,
                true)
    }

    fun showBadgeGroupAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        val notificationType = NotificationType.BADGE_GROUP_AWARDED

        // Title
        val theme = Theme.getInstance()
        val title = theme.getString("modules.badges.badge_group_awarded_title")
        var content = theme.getString("modules.badges.badge_group_awarded_message")

        // Content
        content = String.format(content, badgeGroup.label)
        val url = "wt://place/" + place.bundleId
        showNotification(
                context,
                notificationType,
                title,
                content,
                R.drawable.ic_place_notification,
                url,
                null,
                MainActivity::class.java,
                0,
                true)
    }

    fun showAllBadgeGroupsAwardedNotification(context: Context) {
        val notificationType = NotificationType.BADGE_GROUPS_ALL_AWARDED

        // Title
        val theme = Theme.getInstance()
        val title = theme.getString("modules.badges.badge_group_all_awarded_title")
        val content = theme.getString("modules.badges.badge_group_all_awarded_body")

        // Content
        val url = "wt://badges"
        showNotification(
                context,
                notificationType,
                title,
                content,
                R.drawable.ic_place_notification,
                url,
                null,
                MainActivity::class.java,
                0,
                true)
    }

    /**
     * delay is seconds added to the current time for setWhen, so 60 shows a time one minute ahead
     * (60 * 1000 ms). The multiplication is done in Int. URI.create throws on a malformed url
     * before anything is posted.
     */
    fun showNotification(context: Context, type: NotificationType, title: String,
                         message: String, iconResource: Int, url: String,
                         bundle: Bundle?, parent: Class<out Activity>, delay: Int = 0, playSound: Boolean) {

        // Add intent
        val intent = buildIntentFromUrl(context, URI.create(url), null) ?: return

        // Reached only when buildIntentFromUrl returned an intent; a null result returns above
        // with nothing posted.
        if (bundle != null) {
            intent.putExtras(bundle)
        }

        // Use channel
        var channelId = ""
        // Below API 26 the ID stays empty, and NotificationCompat ignores channels there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(context, type.string)
        }

        // Build notification
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconResource)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis() + delay * 1000)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Based on play sound flag
        when (playSound) {

            // Normal alert
            true -> {
                // From API 26 the channel's own sound is used instead of this one, so the beep or
                // silence here mainly affects older versions.
                builder.setSound(soundUri(context))
                // The vibration pattern alternates wait and vibrate durations in milliseconds,
                // starting with a wait: 1 s off, 1 s on, 1 s off, 1 s on, 1 s off.
                builder.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            }

            // Silent
            false -> builder.setSound(emptySoundUri(context))
        }

        // Add intent
        builder.setContentIntent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
            // PendingIntent, and a newer notification overwrites its extras. FLAG_IMMUTABLE is
            // added only from API 23.
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        })

        // Show it
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing the type's ID replaces any notification of that type still on screen.
        notificationManager.notify(type.notificationId, builder.build())
    }

    /**
     * Returns the ID it was given, so the caller can pass it straight to the builder. The name
     * equals the ID, so users see strings like "place-alert" in system settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(context: Context, channelId: String): String {

        // Create channel
        val name = channelId
        val importance = NotificationManager.IMPORTANCE_HIGH
        // High importance lets these notifications pop up on screen. Once a channel exists, the
        // platform keeps its importance and sound, so later changes to the theme's disable_sound
        // don't reach channels already created.
        val channel = NotificationChannel(channelId, name, importance)

        // Sound attributes
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

        // Based on sound setting
        when (!Theme.getInstance().getBoolean("modules.location_alerts.disable_sound")) {

            // Play sound
            true -> channel.setSound(soundUri(context), audioAttributes)

            // No sound
            false -> channel.setSound(emptySoundUri(context), audioAttributes)
        }

        // Make public
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        // Make sure it's there
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Repeat calls with the same ID don't duplicate the channel, which is why showNotification
        // can call this before every post.
        notificationManager.createNotificationChannel(channel)
        return channelId
    }

    /**
     * Builds an android.resource URI from the app's package name and the integer ID of the beep
     * raw resource.
     */
    private fun soundUri(context: Context): Uri {
        val soundUriText = "android.resource://" + context.packageName + "/" + R.raw.beep
        return Uri.parse(soundUriText)
    }

    /**
     * Points at the silence raw resource, so a silent notification still has a sound URI set.
     */
    private fun emptySoundUri(context: Context): Uri {
        val soundUriText = "android.resource://" + context.packageName + "/" + R.raw.silence
        return Uri.parse(soundUriText)
    }
}
