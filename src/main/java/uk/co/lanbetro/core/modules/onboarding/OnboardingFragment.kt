/*
 * Runs a paged onboarding flow. Each page from the view model fills the heading, body, icon and
 * buttons, and the primary button either moves on or asks for location or storage permission
 * first. Permission results arrive as a local "BROADCAST_PERMISSION_CHANGED" broadcast, which
 * advances the page only while waitingForPermissionChanged is set. When the view model reports
 * finished, the flow opens partial sync, the updater or the main UI, and starts the location
 * service in the last case. setupContentLayout must run first, since it sets the lateinit views,
 * view model and location helper that every other method reads.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.SupportMapFragment
import com.thefinestartist.finestwebview.FinestWebView

import java.util.Date

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.FontStyle
import uk.co.lanbetro.core.theme.Theme

/**
 * Shows a welcome screen with an introduction to the app. Also asks for location and
 * storage permission and directs the user to the updater.
 */
class OnboardingFragment : BaseFragment(), LocationHelper.LocationHelperDelegate {
    private val theme = Theme.getInstance()
    override fun getContentLayout(): Int =
        R.layout.activity_onboarding

    private lateinit var topLogo: ImageView
    private lateinit var placesTrailsLogo: ImageView
    private lateinit var heading: TextView
    private lateinit var body: TextView
    private lateinit var image: ImageView
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button
    private lateinit var pageControl: PageControlView
    private lateinit var dummyMap: SupportMapFragment
    private lateinit var viewModel: OnboardingViewModel
    private lateinit var locationHelper: LocationHelper

    /**
     * Set just before a permission request and cleared by whichever path advances first: the
     * receiver, or the immediate checks in the ask methods. This keeps one request from advancing
     * two pages, and makes broadcasts that arrive while nothing is pending do nothing.
     */
    private var waitingForPermissionChanged: Boolean = false

    /**
     * Registered for each new view in setupContentLayout. It is unregistered in onDestroyView and
     * again when onboarding finishes.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (waitingForPermissionChanged) {
                waitingForPermissionChanged = false
                moveToNextPage()
            }
        }
    }

    /**
     * Returns early, leaving every lateinit field unset, when there is no view or the fragment has
     * no activity.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return
        val context = activity ?: return


        // The map fragment is driven by hand through onCreate and onResume. The callback only
        // logs, and the map is not used anywhere else in this class.
        dummyMap = childFragmentManager.findFragmentById(R.id.mapDummy) as SupportMapFragment
        dummyMap.onCreate(savedInstanceState)
        dummyMap.onResume()
        dummyMap.getMapAsync { Log.d("Map initialised") }

        heading = contentView.findViewById(R.id.txtHeading)
        // A themed welcome font takes priority, and the heading falls back to the bold style when
        // the key is absent.
        if (theme.has("modules.onboarding.welcome_font")) {
            theme.setFont("modules.onboarding.welcome_font", heading)
        } else {
            theme.setFontStyle(FontStyle.BOLD, heading)
        }

        body = contentView.findViewById(R.id.txtBody)
        theme.setFontStyle(FontStyle.REGULAR, body)

        image = contentView.findViewById(R.id.imgImage)

        primaryButton = contentView.findViewById(R.id.btnPrimary)
        secondaryButton = contentView.findViewById(R.id.btnSecondary)
        placesTrailsLogo = contentView.findViewById(R.id.imgPlacesTrailsLogo)
        topLogo = contentView.findViewById(R.id.imgTopLogo)

        pageControl = contentView.findViewById(R.id.pageControl)


        // Customise theme
        if (theme.getBoolean("modules.onboarding.hide_paging")) {
            // hide_paging wins over paging_color. populatePage recomputes the page control's
            // visibility from the same key on every page, so this is only the starting state.
            pageControl.visibility = View.GONE
        } else if (theme.has("modules.onboarding.paging_color")) {
            pageControl.strokeColor = theme.getColor("modules.onboarding.paging_color")
        }

        if (!theme.getBoolean("modules.onboarding.show_top_logo")) {
            topLogo.visibility = View.GONE
        }

        // Only the presence of the normal_color key decides which prefix goes to themeButton,
        // either the onboarding-specific one or the general primary one. The secondary button
        // follows the same rule with its own keys.
        if (theme.has("modules.onboarding.button_normal_color")) {
            theme.themeButton(primaryButton, "modules.onboarding.button_")
        } else {
            theme.themeButton(primaryButton, "general.ui_button_primary_")
        }

        if (theme.has("modules.onboarding.secondary_button_normal_color")) {
            theme.themeButton(secondaryButton, "modules.onboarding.secondary_button_")
        } else {
            theme.themeButton(secondaryButton, "general.ui_button_secondary_")
        }

        primaryButton.setOnClickListener { primaryButtonTapped() }
        secondaryButton.setOnClickListener { secondaryButtonTapped() }

        theme.applyColorToView("general.ui_screen_background_color", contentView)

        // The view model is told whether location permission and storage permission are still
        // missing at the moment the layout is built.
        viewModel = OnboardingViewModel(
                needsLocationPermission(),
                !StorageManager.hasPermission(context)
        )

        // This cast throws ClassCastException if the hosting activity is not a
        // BaseFragmentActivity.
        locationHelper = LocationHelper(context as BaseFragmentActivity, this)

        // The page count is set before the first populatePage, so the control already knows its
        // size when the current page is set.
        pageControl.numberOfPages = viewModel.totalPagesCount
        populatePage()

        // Register a local receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(
                permissionReceiver,
                IntentFilter("BROADCAST_PERMISSION_CHANGED")
        )

        // Set the default preferences according to the theme
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext())
        // When the theme defines default_metric, this runs each time the layout is set up and
        // replaces any value already stored under the localised distance-units key. True writes
        // "kilometres" and false writes "miles".
        val editor = prefs.edit()
        if (Theme.getInstance().has("modules.places.default_metric")) {
            editor.putString(
                    Localiser.stringForIdentifier("pref_distance_units"),
                    if (Theme.getInstance().getBoolean("modules.places.default_metric")) "kilometres" else "miles"
            )
        }

        editor.apply()
    }

    override fun onDestroyView() {
        // setupContentLayout registers the receiver again with the next view.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(permissionReceiver) }
        super.onDestroyView()
    }

    /**
     * Leaves the views unchanged when the view model has no current page or the fragment is
     * detached.
     */
    private fun populatePage() {
        val page = viewModel.currentPage ?: return
        val context = getContext() ?: return



        heading.text = page.title

        // altBody is used only when the page asks for it and also has one. Otherwise body is used,
        // so "Line one\nLine two" written with a literal backslash-n shows as two lines.
        val body = if (page.useAltBody && page.altBody != null) {
            page.altBody
        } else {
            // Turn escaped "\n" sequences into real line breaks
            page.body.replace("\\n", System.getProperty("line.separator"))
        }

        this.body.text = body

        if (page.iconName != null) {
            image.visibility = View.VISIBLE
            // The drawable is looked up by its name in this app's package at runtime, so iconName
            // must match a drawable resource name.
            val iconId = context.resources.getIdentifier(page.iconName, "drawable", context.packageName)
            image.setImageResource(iconId)

            // Tint the icon if the theme asks for it
            if (theme.has("modules.onboarding.tint_icon_color")) {
                // SRC_IN keeps the icon's shape and alpha but paints it entirely in the theme
                // colour.
                image.setColorFilter(theme.getColor("modules.onboarding.tint_icon_color"), PorterDuff.Mode.SRC_IN)
            }
        } else {
            image.visibility = View.GONE
        }

        primaryButton.text = page.button

        if (page.infoButton != null) {
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = page.infoButton
        } else {
            secondaryButton.visibility = View.GONE
        }


        // While the view model shows progress, both logos are hidden. The page control gets
        // currentPageIndex minus one, so a view model index of 1 becomes control page 0.
        if (viewModel.isProgressViewVisible) {
            val pagingVisibility = if (theme.getBoolean("modules.onboarding.hide_paging")) View.GONE else View.VISIBLE
            pageControl.visibility = pagingVisibility
            placesTrailsLogo.visibility = View.GONE
            topLogo.visibility = View.GONE
            pageControl.currentPage = viewModel.currentPageIndex - 1
        } else {
            // On pages without progress, the places/trails logo shows instead of the dots, and the
            // top logo again follows show_top_logo.
            pageControl.visibility = View.GONE
            placesTrailsLogo.visibility = View.VISIBLE

            val topLogoVisibility = if (theme.getBoolean("modules.onboarding.show_top_logo")) View.VISIBLE else View.GONE
            topLogo.visibility = topLogoVisibility
        }

    }

    /**
     * Pages of any other type ignore the primary button.
     */
    private fun primaryButtonTapped() {
        // With no pages at all the button finishes onboarding.
        val page = viewModel.currentPage ?: return moveToNextPage()
        when (page.type) {
            OnboardingPageType.Info -> moveToNextPage()
            OnboardingPageType.Location -> askForLocationPermission()
            OnboardingPageType.Storage -> askForStoragePermission()
            else -> Unit
        }
    }

    /**
     * isFinished is checked before advancing, so a tap on the last page ends onboarding instead of
     * stepping past the end.
     */
    private fun moveToNextPage() {
        if (viewModel.isFinished) {
            onboardingFinished()
        } else {
            viewModel.nextPage()
            populatePage()
        }
    }

    /**
     * The flag is set before connect so a broadcast during the request is honoured. It is checked
     * again afterwards, because the receiver may already have cleared it and moved on, and a
     * second move would skip a page.
     */
    private fun askForLocationPermission() {
        waitingForPermissionChanged = true
        locationHelper.connect()
        // After an earlier denial no permission dialog is shown again, so the page moves on.
        if (waitingForPermissionChanged && AppPreferences(requireContext()).isLocationDeniedAlertShown) {
            waitingForPermissionChanged = false
            moveToNextPage()
        }
    }

    /**
     * requestPermissionIfNeeded returning false means no request was made, so the page moves on at
     * once. Otherwise the page waits for the permission broadcast.
     */
    private fun askForStoragePermission() {
        val activity = activity ?: return
        waitingForPermissionChanged = true
        val needsAsking = StorageManager.requestPermissionIfNeeded(activity)
        if (!needsAsking) {
            waitingForPermissionChanged = false
            moveToNextPage()
        }
    }

    /**
     * Connecting needs no action here, because page changes come from the permission broadcast.
     */
    override fun onLocationHelperConnected() {

    }

    /**
     * A URL opens in the in-app web view and takes priority over notes. Notes appear in a dialog
     * with a localised OK button, and a page with neither does nothing.
     */
    private fun secondaryButtonTapped() {
        val activity = activity ?: return

        val infoURL = viewModel.currentPage?.infoURL
        if (infoURL != null) {
            FinestWebView.Builder(activity).show(infoURL.toString())
        } else {
            val infoText = viewModel.currentPage?.infoNotes
            if (infoText != null) {
                val alertDialogBuilder = AlertDialog.Builder(activity)
                        .setMessage(infoText)
                        .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                alertDialogBuilder.show()
            }
        }

    }

    /**
     * Location updates are ignored during onboarding, and false is returned to the helper.
     */
    override fun locationUpdated(location: Location): Boolean {
        return false
    }

    override fun userDeniedAccessToLocation() {

    }

    /**
     * True if either fine or coarse location is not granted. False when the fragment is detached,
     * so no location page is requested then.
     */
    private fun needsLocationPermission(): Boolean {
        val context = context ?: return false
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * The task is cleared when the next screen opens, so the receiver is unregistered here as well
     * as in onDestroyView.
     */
    private fun onboardingFinished() {
        val context = context ?: return
        // Unregister the permission receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver)

        // Either push to PartialSync, main Updater or main UI depending on whether a download is needed
        val updaterIntent: Intent

        // Example: with the updater enabled and download marked optional, the default language
        // gives false and goes straight to the main UI, while any other language gives true. A
        // disabled updater always gives false.
        val needsDownload = (theme.getBoolean("modules.updater.enabled")
                && (!theme.getBoolean("modules.onboarding.content_download_optional") || !Localiser.isDefaultLanguage()))

        if (needsDownload) {
            // Show partial sync
            if (theme.getBoolean("modules.partial_sync.enabled")) {
                // Partial sync is told this is a first run and how many onboarding pages there
                // were.
                updaterIntent = Intent(context, PartialSyncActivity::class.java)
                updaterIntent.putExtra("FIRST_TIME", true)
                updaterIntent.putExtra("NUM_ONBOARDING_PAGES", viewModel.totalPagesCount)
            } else {
                updaterIntent = Intent(context, UpdaterActivity::class.java)
                updaterIntent.putExtra("INITIAL_UPDATE", true)
            }

        } else {
            // This is also where we start the location service if necessary
            // Save a low preferences date
            val bundleRegistry = PreferencesBundleRegistry(context)
            bundleRegistry.load()
            // 1000 × 60 × 60 ms is 3,600,000 ms, one hour after the epoch. This is saved as the
            // preferences bundle's last-modified date.
            val lowDate = Date(1000L * 60L * 60L)
            bundleRegistry.updateLastModifiedDate(lowDate)
            bundleRegistry.save()

            // Go to main UI directly
            updaterIntent = Intent(context, MainActivity::class.java)

            // Start location service if needed
            if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
                val serviceIntent = Intent(context, LocationService::class.java)

                // Any running instance is stopped first, so the service starts fresh.
                context.stopService(serviceIntent)

                // From API 26 the service starts as a foreground service. On API 31 and later that
                // call can throw ForegroundServiceStartNotAllowedException, which is logged, and
                // the main UI still opens. Older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            context.startForegroundService(serviceIntent)
                        } catch (exception: ForegroundServiceStartNotAllowedException) {
                            // App not in a valid state to start foreground service
                            // (e.g. started from bg)
                            Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                        }
                    } else {
                        context.startForegroundService(serviceIntent)
                    }
                } else {
                    context.startService(serviceIntent)
                }
            }
        }

        // CLEAR_TASK with NEW_TASK removes onboarding from the back stack, so back cannot return
        // to it.
        updaterIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(updaterIntent)
    }

}
