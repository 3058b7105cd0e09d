/*
 * Shows one trail's information screen: a banner image, a header with title, badge, distance and
 * time, an HTML description in a web view, and buttons to start or continue the trail and to reset
 * it. The trail is loaded from the fragment arguments at the start of setupContentLayout, which
 * also binds the lateinit views, so the menu, resume and click handlers all depend on that having
 * run first. Starting may first prompt to enable alerts at places, then passes the trail through
 * password authorisation, marks it active via TrailCompletionManager, broadcasts a start event and
 * opens either Explore or the online map. Colours come from the theme unless a theme flag lets the
 * trail's own primary and secondary colours take over. Resetting clears progress, stops the trail
 * if active, may reset badge groups, and refreshes the buttons.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.AlertDialog
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.Section
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.explore.ExploreActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.PdfUtils

class TrailInfoFragment : BaseFragment() {
    companion object {
        /**
         * Argument key for the id of the trail bundle to show; retrieveTrailBundle reads it to
         * load the trail.
         */
        val EXTRA_TRAIL_BUNDLE_ID = "EXTRA_TRAIL_BUNDLE_ID"
    }

    private lateinit var imageHeader: ImageView
    private lateinit var startTrailButton: Button
    private lateinit var resetTrailButton: Button
    private lateinit var detailsWebView: WebView
    private val theme: Theme = Theme.getInstance()
    /**
     * Assigned only in retrieveTrailBundle; if the fragment has no arguments it is never set, and
     * the first read throws UninitializedPropertyAccessException.
     */
    lateinit var trailBundle: TrailBundle
    /**
     * Stays true for the life of this fragment instance, so the analytics event fires on the first
     * resume only, not on later resumes.
     */
    private var loggedAnalyticsEvent = false
    /**
     * Created on the first onResume and reused afterwards, so the description HTML is loaded only
     * once.
     */
    private var richContentController: RichContentController? = null
    /**
     * Created on the first showTrail and reused for later start taps.
     */
    private var passwordProtectedTrail: PasswordProtectedTrail? = null

    /**
     * The PDF menu entry is hidden unless trail.pdf exists in the trail's documents folder.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val doc = pdfPath()
        inflater.inflate(R.menu.activity_trail_information, menu)
        if (!doc.exists()) {
            menu.findItem(R.id.action_show_pdf)?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_show_pdf) {
            PdfUtils.viewPdf(context, pdfPath())
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * When the section override is allowed, both trail colours are set and the theme flag is on,
     * keys containing "font" or "text" get the secondary colour and all others the primary; for
     * example "modules.trails.info_header_text_color" resolves to the secondary colour and
     * "modules.trails.info_header_background_color" to the primary. Otherwise the base fragment
     * decides.
     */
    override fun getColor(key: String?, allowSectionOverride: Boolean): Int {
        return if (allowSectionOverride
            && trailBundle.primaryColor != null
            && trailBundle.secondaryColor != null
            && theme.getBoolean("modules.trails.use_trail_color_on_info_screen")
        ) {
            if (key != null && (key.contains("font") || key.contains("text"))) {
                Color.parseColor(trailBundle.secondaryColor)
            } else {
                Color.parseColor(trailBundle.primaryColor)
            }
        } else {
            super.getColor(key, allowSectionOverride)
        }
    }

    /**
     * Resolves to <pathToBundleContent>/documents/trail.pdf; used both for the menu visibility
     * check and for opening the viewer.
     */
    private fun pdfPath(): File =
        File(File(trailBundle.pathToBundleContent, "documents"), "trail.pdf")

    /**
     * The banner is hidden in landscape and shown in portrait; called on setup and on each
     * configuration change.
     */
    private fun updateImageHeaderVisibilityForOrientation() {
        imageHeader.visibility = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        if (!loggedAnalyticsEvent) {
            // Log analytics event only when the fragment is displayed and not after back
            AnalyticsManager.event(AnalyticsEvent("TrailOverviewViewed", trailBundle.bundleId))
            loggedAnalyticsEvent = true
        }
        // Refreshed on every resume so the button labels and reset visibility match the current
        // state held by TrailCompletionManager.
        updateActionButtons()
        // Only creates the rich content controller once, noop if it already exists.
        if (richContentController == null) {
            this.richContentController = RichContentController(activity, detailsWebView, this.audioServiceBridge, null)
            // A missing description is passed to the builder as an empty string.
            this.richContentController?.loadHTML(TrailInformationHtmlBuilder(trailBundle.description ?: "").build())
        }
        // Forwards the lifecycle to the web content controller; onPause below does the same for
        // pausing.
        richContentController?.onResume()
    }

    override fun onPause() {
        super.onPause()
        this.richContentController?.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateImageHeaderVisibilityForOrientation()
    }

    /**
     * Does nothing while the fragment has no context. The start button reads "continue" when this
     * trail is the active one and "start" otherwise; the reset button shows only when auto
     * check-in is on and the trail is either active or has at least one completed place.
     */
    private fun updateActionButtons() {
        context?.let { context ->
            val tracker = TrailCompletionManager(context)
            val key = if (tracker.activeTrail() == trailBundle.bundleId) {
                "modules.trails.info_action_continue_text"
            } else {
                "modules.trails.info_action_start_text"
            }
            startTrailButton.text = theme.getString(key)
            if (theme.getBoolean("modules.trails.auto_checkin")) {
                if (tracker.activeTrail() == trailBundle.bundleId || tracker.trailNumberCompletedPlaces(trailBundle.bundleId) > 0) {
                    resetTrailButton.visibility = View.VISIBLE
                } else {
                    resetTrailButton.visibility = View.GONE
                }
            } else {
                resetTrailButton.visibility = View.GONE
            }
        }
    }

    override fun getRelatedSectionId(): String? {
        return Section.relatedSection(trailBundle)
    }


    override fun getContentLayout(): Int {
        return R.layout.activity_trail_intro
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Must run first: every step below reads trailBundle.
        retrieveTrailBundle()

        setTitle(theme.getString("modules.trails.info_title"))

        if (theme.has("modules.trails.info_background")) {
            contentView?.setBackgroundColor(theme.getColor("modules.trails.info_background"))
        } else {
            contentView?.setBackgroundColor(Color.WHITE)
        }

        // contentView is treated as non-null here and below; the cast and the later !! fail if it
        // is null.
        imageHeader = contentView?.findViewById<ImageView>(R.id.img_trail_banner) as ImageView
        // With no banner name set every image qualifies and the first is used; otherwise an
        // image's path must end with the name, so "banner.jpg" matches ".../images/banner.jpg". No
        // match hides the banner.
        val imageList = trailBundle.imagePaths.filter { file ->
            trailBundle.bannerImageName == null || file.absolutePath.endsWith(trailBundle.bannerImageName!!)
        }
        if (imageList.isNotEmpty()) {
            imageHeader.setImageBitmap(BitmapFactory.decodeFile(imageList.first().absolutePath))
            updateImageHeaderVisibilityForOrientation()
        } else {
            imageHeader.visibility = View.GONE
        }

        val headerLayout = contentView!!.findViewById<LinearLayout>(R.id.llt_header)
        // A trail with a primary colour gets a header in that colour when the flag is on.
        // Otherwise the colour goes through getColor.
        if (theme.getBoolean("modules.trails.use_trail_color_on_info_screen") &&
            trailBundle.primaryColor != null
        )
            // This branch needs only the primary colour, whereas getColor also requires a
            // secondary one, so a trail with a primary but no secondary colour gets its own header
            // colour while its text and mask colours still come from the theme.
            headerLayout?.setBackgroundColor(Color.parseColor(trailBundle.primaryColor))
        else {
            headerLayout?.setBackgroundColor(getColor("modules.trails.info_header_background_color", true))
        }
        if (!theme.getBoolean("modules.trails.info_header_hide_badge")) {
            // Display trail badge
            val mask = contentView.findViewById<ImageView>(R.id.imgMask)
            val badgeOnWhite = contentView.findViewById<ImageView>(R.id.img_trail_badge)
            // Load image from trail bundle
            badgeOnWhite.setImageBitmap(BitmapFactory.decodeFile(trailBundle.badgePath.absolutePath))
            // Display mask to cover/crop header background
            mask.setColorFilter(getColor("modules.trails.info_header_background_color", true), PorterDuff.Mode.SRC_IN)
        } else {
            contentView.findViewById<View>(R.id.lytBadge).visibility = View.GONE
        }

        // A text key, so with the trail override active this resolves to the trail's secondary
        // colour.
        var fontColor = getColor("modules.trails.info_header_text_color", true)

        val txtTitle = contentView.findViewById<TextView>(R.id.txt_trail_title)
        txtTitle.text = trailBundle.title
        theme.setFont("modules.trails.info_header_font", txtTitle)
        txtTitle.setTextColor(fontColor)

        val txtDistance = contentView.findViewById<TextView>(R.id.txt_distance)
        // Distance and time are each hidden when null or empty; the subheader font is applied only
        // if the theme defines it.
        if (trailBundle.distance.isNullOrEmpty()) {
            txtDistance.visibility = View.GONE
        } else {
            txtDistance.text = trailBundle.distance
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtDistance)
            }
        }
        val txtTime = contentView.findViewById<TextView>(R.id.txt_time)
        if (trailBundle.timeTaken.isNullOrEmpty()) {
            txtTime.visibility = View.GONE
        } else {
            txtTime.text = trailBundle.timeTaken
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtTime)
            }
        }

        detailsWebView = contentView.findViewById(R.id.wv_trail_summary)

        startTrailButton = contentView.findViewById(R.id.btn_start_trail)
        resetTrailButton = contentView.findViewById(R.id.btn_reset_trail)

        // Style start trail button (Start trail or Continue trail buttons)
        val alternateSectionForStart = theme.getColorKey(
            relatedSectionId,
            "modules.trails.info_action", true
        )
        // Trail colours are used only when both are set, unlike the header check above; both
        // buttons are then styled identically.
        if (theme.getBoolean("modules.trails.use_trail_color_on_info_screen") &&
            trailBundle.primaryColor != null && trailBundle.secondaryColor != null
        ) {
            // Use route colour as the background color
            setButtonColors(startTrailButton, Color.parseColor(trailBundle.primaryColor), Color.parseColor(trailBundle.secondaryColor))
            setButtonColors(resetTrailButton, Color.parseColor(trailBundle.primaryColor), Color.parseColor(trailBundle.secondaryColor))
        } else if (theme.getBoolean("modules.trails.info_action_no_images")) {
            // Style button with action colors no images if set
            styleButton(
                startTrailButton,
                alternateSectionForStart, 0, 0
            )
            // Zero drawables give plain coloured buttons with no images.
            styleButton(
                resetTrailButton,
                alternateSectionForStart, 0, 0
            )
        } else {
            // Style button using action colors or general if not present
            styleButton(
                startTrailButton,
                alternateSectionForStart, R.drawable.button_start_trail,
                R.drawable.button_disclosure
            )
            styleButton(
                resetTrailButton,
                alternateSectionForStart, R.drawable.button_start_trail,
                R.drawable.button_disclosure
            )
        }


        // Either path ends in showTrail: directly when alerts at places are already on, or after
        // the user answers the prompt.
        startTrailButton.setOnClickListener {
            if (isAlertAtPlacesOn()) {
                showTrail()
            } else {
                askUserToTurnOnAlertAtPlaces()
            }
        }

        // The label is localised here rather than taken from the theme like the start button.
        resetTrailButton.text = Localiser.stringForIdentifier("ResetTrail")
        resetTrailButton.setOnClickListener {
            confirmResetTrail()
        }

        // Without this the options menu callbacks above are never invoked.
        setHasOptionsMenu(true)
    }

    private fun retrieveTrailBundle() {
        arguments?.let { bundle ->
            val trailBundleId = bundle.getString(EXTRA_TRAIL_BUNDLE_ID)
            // The result is cast to TrailBundle, so a bundle that cannot be found or has another
            // type fails here.
            trailBundle = LanbeTroBundleManager.getBundle(
                context,
                trailBundleId,
                "Trails",
                null,
                TrailBundle::class.java
            ) as TrailBundle
        }
    }

    private fun isAlertAtPlacesOn(): Boolean {
        return LocationHelper(context, null).isAlertAtPlacesOn()
    }

    /**
     * Declining still opens the trail; accepting turns alerts on first and then opens it.
     */
    private fun askUserToTurnOnAlertAtPlaces() {
        AlertDialog.Builder(context)
            .setMessage(Localiser.stringForIdentifier("TrailInfoEnableAlerting"))
            .setNegativeButton("No") { _, _ -> showTrail() }
            .setPositiveButton("Enable") { _, _ -> enableAlertAtPlaces() }
            .show()
    }

    /**
     * Stores the alert preference before starting LocationService, then opens the trail; nothing
     * happens if the fragment has no activity.
     */
    private fun enableAlertAtPlaces() {
        val activity = activity ?: return
        // Enable alerting
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(getString(R.string.pref_check_alert_at_places), true)
            .apply()
        // And start the actual alerting service
        val serviceIntent = Intent(activity, LocationService::class.java)

        // Below Android O a plain service start is used; from O a foreground start is needed. From
        // S the system may refuse a foreground start with
        // ForegroundServiceStartNotAllowedException, which is logged, and the trail is still
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    activity.startForegroundService(serviceIntent)
                } catch (fgnsne: ForegroundServiceStartNotAllowedException) {
                    Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                }
            } else {
                activity.startForegroundService(serviceIntent)
            }
        } else {
            activity.startService(serviceIntent)
        }
        showTrail()
    }

    private fun showTrail() {
        // Returns without doing anything if the fragment is detached.
        val context = context ?: return
        // Theme flag that posts a trail-completed notification on every start tap.
        if (theme.getBoolean("modules.trails.test_complete_notification")) {
            NotificationHelper.showTrailCheckInNotification(
                context,
                trailBundle,
                "TEST TRAIL COMPLETED",
                true,
                R.drawable.ic_trail_checkin,
                true
            )
        }
        // Instantly open map or explore
        if (passwordProtectedTrail == null) {
            passwordProtectedTrail = PasswordProtectedTrail(context)
        }
        // All remaining work runs inside the authorisation callback, so nothing below happens
        // unless the trail is authorised.
        passwordProtectedTrail?.authorise(trailBundle) {
            // Only start the trail if it isn't already the active one
            val trailCompletionManager = TrailCompletionManager(context)
            // Only a trail that is not already active clears the audio queue, becomes active and
            // triggers the start broadcast; tapping "continue" skips these steps and just reopens
            // the map.
            if (trailBundle.bundleId != trailCompletionManager.activeTrail()) {
                audioServiceBridge.boundService?.clearQueue()
                trailCompletionManager.startTrail(trailBundle.bundleId)
                // Send a broadcast event to start location service.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(
                        LocationService.TRAIL_STARTED_EVENT
                    )
                )
            }
            // The theme chooses between the Explore screen and the older online map.
            if (Theme.getInstance().getBoolean("modules.trails.use_explore")) {
                showTrailUsingExplore(context)
            } else {
                showTrailUsingLegacyMap(context)
            }
        }
    }

    /**
     * Explore receives a one-element list holding this trail's id plus the ids of every page
     * bundle the bundle manager returns for "place".
     */
    fun showTrailUsingExplore(context: Context) {
        val exploreIntent = Intent(context, ExploreActivity::class.java)

        // populate intent details for what to show
        val placeArg = "place"
        val placeBundles =
            LanbeTroBundleManager.getBundles(context, "PageBundles", placeArg, PageBundle::class.java)
        exploreIntent.putStringArrayListExtra(
            "TRAIL_BUNDLEIDS_ARG",
            ArrayList(listOf<String>(trailBundle.bundleId))
        )
        exploreIntent.putStringArrayListExtra(
            "PLACE_BUNDLEIDS_ARG",
            ArrayList(placeBundles.map { it.bundleId })
        )

        startActivity(exploreIntent)
    }

    /**
     * Opens the online map restricted to this trail's route.
     */
    fun showTrailUsingLegacyMap(context: Context) {
        // Show trail using old map
        val mapIntent = Intent(context, OnlineMapActivity::class.java)
        mapIntent.putExtra(
            "ROUTE_BUNDLE_ID_EXTRA",
            trailBundle.bundleId
        )
        mapIntent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true)
        startActivity(mapIntent)
    }

    /**
     * Asks for confirmation first; nothing is reset on cancel. On confirm the progress is reset
     * before the trail is stopped, and only if it is the active one.
     */
    private fun confirmResetTrail() {
        val context = context ?: return
        val tracker = TrailCompletionManager(context)
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(Localiser.stringForIdentifier("ResetTrail"))
            .setMessage(Localiser.stringForIdentifier("ResetTrailConfirm"))
            .setPositiveButton(Localiser.stringForIdentifier("ResetTrail")) { _, _ ->
                tracker.resetTrail(trailBundle.bundleId)
                if (tracker.activeTrail() == trailBundle.bundleId) {
                    tracker.stopTrail()
                }
                // Reset badges if need be
                if (theme.has("modules.trails.checkin_type")) {

                    // Badges are reset only when the check-in type is "badge"; any other value
                    // leaves badges unchanged.
                    when (theme.getString("modules.trails.checkin_type")) {
                        "badge" -> {
                            val checkInManager = CheckInManager(context)
                            // Uses the trail's badge groups if present, else its section as a
                            // single name, else nothing, so a trail with neither resets no badges.
                            val badgeGroupNames =
                                trailBundle.badgeGroups
                                    ?: trailBundle.section?.let { arrayOf(it) }
                                    ?: emptyArray()
                            for (groupName in badgeGroupNames) {
                                // Names with no matching badge group (such as special tags) are
                                // skipped.
                                val badgeGroup = badgeGroups.firstOrNull { it.id == groupName } ?: continue
                                checkInManager.resetAllUserBadgesInBadgeGroup(badgeGroup)
                            }
                        }
                    }
                }
                // Refreshes the labels and reset visibility to match the state after the reset.
                updateActionButtons()
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .show()
    }

}
