/*
 * Builds a map toolbar from a list of buttons and sends taps either to built-in handlers or to the
 * listener. The constructor drops buttons that MapConfiguration makes useless, then fills five
 * fixed button slots and their help labels. It also wires the configurator panel and decides
 * whether the help overlay stays visible on this launch. The help overlay and the configurator
 * panel are kept mutually exclusive, and a second tap on the same configurator closes it. The GPS
 * configurator writes a shared preference, starts or stops LocationService to match, and can share
 * the last location that callers passed to locationUpdated.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.children

import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

/**
 * The two flags go only into MapConfiguration, which decides which built-in buttons survive the
 * filtering in init.
 */
class MapToolbarController(
    private val context: Context,
    val container: View,
    val buttons: List<MapToolbarButton>,
    private val listener: MapToolbarListener,
    disableAutoCenteringAndRotation: Boolean = false,
    disableFilter: Boolean = false
) {

    /**
     * Set only through locationUpdated; while it is null the GPS panel shows a placeholder caption
     * and its share option does nothing.
     */
    private var lastKnownLocation: Location? = null
    private val configuration: MapConfiguration
    private val configuratorContainer: View
    private val configuratorOptions: View
    private val configuratorController: MapToolbarConfiguratorController
    /**
     * Null whenever the panel is hidden; showConfigurator compares its name with the requested one
     * to decide whether to open or close the panel.
     */
    private var currentConfigurator: MapToolbarConfigurator? = null
    private var helpEnabled: Boolean
    /**
     * Looked up by id and may be null, so every help method returns early or reports false when it
     * is missing.
     */
    private var helpContainer: LinearLayout?

    init {
        configuration = MapConfiguration(
            disableAutoCenteringAndRotation,
            disableFilter
        )
        val theme = Theme.getInstance()

        val buttonIds = listOf(
            Pair(R.id.btn_toolbar_1, R.id.map_toolbar_help_1),
            Pair(R.id.btn_toolbar_2, R.id.map_toolbar_help_2),
            Pair(R.id.btn_toolbar_3, R.id.map_toolbar_help_3),
            Pair(R.id.btn_toolbar_4, R.id.map_toolbar_help_4),
            Pair(R.id.btn_toolbar_5, R.id.map_toolbar_help_5)
        )

        // A mutable copy, so the filtering below never alters the caller's buttons list.
        val configuredButtons: MutableList<MapToolbarButton> = buttons.toMutableList()

        // With fewer than two layer styles there is nothing to switch between, so the layers
        // button is removed.
        if (configuration.availableMapLayerStyles.count() < 2) {
            configuredButtons.removeAll { it.actionName == "layers" }
        }

        // The centering button stays if either auto-centering or auto-rotation is available,
        // because its panel can hold both options.
        if (!configuration.autoCenteringAvailable && !configuration.autoRotationAvailable) {
            configuredButtons.removeAll { it.actionName == "centering" }
        }

        if (!configuration.resetMapZoomAvailable) {
            configuredButtons.removeAll { it.actionName == "reset" }
        }

        if (!configuration.filterAvailable) {
            configuredButtons.removeAll { it.actionName == "filter" }
        }

        // Slots take buttons by their position in the filtered list. For example, 7 buttons with
        // "layers" and "reset" removed leave 5, which fill slots 1 to 5. With 3 left, slots 4 and
        // 5 and their help labels are set to GONE. Buttons past the fifth get no slot.
        for ((index, idPair) in buttonIds.withIndex()) {
            val button = container.findViewById<ImageButton>(idPair.first)
            val help = container.findViewById<ViewGroup>(idPair.second)

            if (index < configuredButtons.size) {
                val b = configuredButtons[index]
                val identifier = Localiser.stringForIdentifier(b.helpId)

                button.setImageResource(b.iconId)
                button.contentDescription = identifier
                // The click handler captures this MapToolbarButton, so each slot dispatches its
                // own actionName.
                button.setOnClickListener { handleButtonClick(b) }
                if (theme.has("modules.map.toolbar_tint")) {
                    theme.applyTintToImageButton("modules.map.toolbar_tint", button)
                }

                // The help label is the first child of the help group, and only a TextView gets
                // the localised text and font.
                help.children.firstOrNull()?.let { helpTextView ->
                    (helpTextView as? TextView)?.let { tv ->
                        tv.text = identifier
                        if (theme.has("modules.map.toolbar_help_font")) {
                            theme.setFont("modules.map.toolbar_help_font", tv)
                        }
                    }
                }
            } else {
                // If there's no corresponding button, hide the button and its help

                button.visibility = View.GONE
                help.visibility = View.GONE
            }
        }

        configuratorContainer = container.findViewById(R.id.lyt_configurator)
        configuratorOptions = container.findViewById(R.id.lyt_configurator_options)
        container.findViewById<ImageButton>(R.id.btn_close_configurator).setOnClickListener {
            hideConfigurator()
        }

        // configuratorOptions must be a LinearLayout in the layout; any other view type makes this
        // cast throw.
        configuratorController = MapToolbarConfiguratorController(
            configuratorContainer,
            configuratorOptions as LinearLayout
        )

        helpEnabled = theme.getBoolean("modules.map.toolbar_help")
        helpContainer = container.findViewById(R.id.map_toolbar_help)

        // The stored flag is read before it is set to true. The help overlay keeps its layout
        // visibility only on the first construction, and only when the theme enables toolbar help.
        // Later constructions hide it at once with no animation.
        if (isAutoHelpAlreadyShown() || !helpEnabled) {
            hideHelp(false)
        }
        setAutoHelpAlreadyShown(true)

        // Hide the configurator dialog
        hideConfigurator()
    }

    fun locationUpdated(location: Location?) {
        lastKnownLocation = location
    }

    private fun isAutoHelpAlreadyShown(): Boolean {
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        return prefs.getBoolean(autoHelpShownPref, false)
    }

    private fun setAutoHelpAlreadyShown(value: Boolean) {
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(autoHelpShownPref, value).apply()
    }

    /**
     * An animated hide fades to alpha 0.1 over 250 ms and sets GONE only when the fade ends. For
     * that time isHelpVisible still reports true.
     */
    fun hideHelp(animated: Boolean = true) {
        val container = helpContainer ?: return

        if (animated) {
            container.animate().apply {
                interpolator = LinearInterpolator()
                duration = 250
                alpha(0.1f)
                withEndAction {
                    container.visibility = View.GONE
                }
                start()
            }
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Closing the configurator first keeps help and configurator from being on screen together. An
     * animated show restarts the fade from alpha 0.1.
     */
    fun showHelp(animated: Boolean = true) {
        hideConfigurator(false)

        val container = helpContainer ?: return
        container.visibility = View.VISIBLE

        if (animated) {
            container.alpha = 0.1f
            container.animate().apply {
                interpolator = LinearInterpolator()
                duration = 250
                alpha(1f)
                start()
            }
        }
    }

    /**
     * The choice rests only on visibility, so a tap during a hide fade calls hideHelp again.
     */
    fun toggleHelp() {
        if (isHelpVisible())
            hideHelp()
        else
            showHelp()
    }

    fun isHelpVisible(): Boolean {
        val container = helpContainer ?: return false
        return container.visibility == View.VISIBLE
    }

    /**
     * When the same configurator name is already open and refresh is false, this call closes the
     * panel. That makes a second tap on a toolbar button act as a toggle. The show animation runs
     * only when the panel was closed or held a different configurator. Opening "layer" while "gps"
     * is open swaps the content and animates. A refresh of the open "gps" configurator swaps the
     * content without animating.
     */
    fun showConfigurator(configurator: MapToolbarConfigurator, refresh: Boolean = false) {
        hideHelp(false)

        val current = currentConfigurator

        if (current?.name == configurator.name && !refresh) {
            hideConfigurator(false)
        } else {
            configuratorController.setConfigurator(configurator)
            configuratorController.show(current == null || current.name != configurator.name)
            currentConfigurator = configurator
        }
    }

    /**
     * Clearing currentConfigurator means the next showConfigurator call always opens the panel
     * rather than toggling it off.
     */
    fun hideConfigurator(animated: Boolean = true) {
        configuratorController.hide(animated)
        currentConfigurator = null
    }

    /**
     * Any actionName other than the five built-in ones goes to listener.handleCustomAction.
     */
    private fun handleButtonClick(button: MapToolbarButton) {
        when (button.actionName) {
            "filter" -> filterTapped()
            "layers" -> layersTapped()
            "centering" -> changeAutoCenteringTapped()
            "gps" -> gpsTapped()
            "reset" -> resetTapped()
            else -> listener.handleCustomAction(button.actionName)
        }
    }

    private fun gpsTapped() {
        showGpsConfigurator()
    }

    private fun showGpsConfigurator() {
        // Without a locale argument, the caption uses the device's number format. The share link
        // formats its numbers separately in shareLocation.
        val configLocationString = if (lastKnownLocation != null) String.format(
            "%.6f, %.6f",
            lastKnownLocation!!.latitude,
            lastKnownLocation!!.longitude
        ) else {
            "MapToolbarNoLocation"
        }

        // The current state of pref_check_alert_at_places selects the initial option
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val prefName = context.getString(R.string.pref_check_alert_at_places)
        // When the preference has never been written, GPS counts as on.
        val gpsOn = sp.getBoolean(prefName, true)

        // The option order fixes the indices that onChange receives: 0 is on, 1 is off, 2 is the
        // share button. The initial map marks exactly one of the two checkboxes.
        val configurator =
            MapToolbarConfigurator(
                "gps",
                listOf(
                    MapToolbarConfigOption(
                        MapToolbarConfigOptionType.CHECKBOX,
                        "MapToolbarGpsOn",
                        null,
                        "gps",
                        null
                    ),
                    MapToolbarConfigOption(
                        MapToolbarConfigOptionType.CHECKBOX,
                        "MapToolbarGpsOff",
                        null,
                        "gps",
                        null
                    ),
                    MapToolbarConfigOption(
                        MapToolbarConfigOptionType.BUTTON,
                        configLocationString,
                        R.drawable.map_toolbar_popout_share,
                        null,
                        null
                    ),
                ),
                mutableMapOf(0 to gpsOn, 1 to !gpsOn),
                onChange = { i: Int, _: Map<Int, Boolean> ->
                    val newSetting: Boolean?
                    when (i) {
                        0 -> newSetting = true
                        1 -> newSetting = false
                        // Index 2 only shares the location and leaves newSetting null, so the
                        // preference and the service are left alone. With no known location the
                        // tap does nothing.
                        2 -> {
                            if (lastKnownLocation != null) {
                                shareLocation(location = lastKnownLocation!!)
                            }
                            newSetting = null
                        }
                        else -> newSetting = null
                    }

                    if (newSetting != null) {
                        // The preference is written before the service is started or stopped, so
                        // the stored setting records the choice even if the start below fails.
                        sp.edit().apply {
                            putBoolean(prefName, newSetting)
                            apply()
                        }

                        val newIntent = Intent(context, LocationService::class.java)
                        if (newSetting) {
                            // Below API 26 a plain startService is used. From API 26 a foreground
                            // start is needed. From API 31 the start can throw
                            // ForegroundServiceStartNotAllowedException; that case is only logged,
                            // and the preference stays true.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    try {
                                        context.startForegroundService(newIntent)
                                    } catch (fgsnae: ForegroundServiceStartNotAllowedException) {
                                        Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                                    }
                                } else {
                                    context.startForegroundService(newIntent)
                                }
                            } else {
                                context.startService(newIntent)
                            }
                        } else {
                            // Turning GPS off stops LocationService with the same intent target.
                            context.stopService(newIntent)
                        }
                    }
                }
            )
        showConfigurator(configurator, false)
    }

    private fun layersTapped() {
        val options = mutableListOf<MapToolbarConfigOption>()
        val current = mutableMapOf<Int, Boolean>()
        // One checkbox is built for each available style, in configuration order. The checkbox at
        // the listener's current style is marked, and none is marked if that style is not in the
        // list.
        val curStyle = listener.currentMapStyle()

        for ((index, layerStyle) in configuration.availableMapLayerStyles.withIndex()) {
            val caption = when(layerStyle) {
                MapLayerStyle.STREET -> "MapStyleStreets"
                MapLayerStyle.SATELLITE -> "MapStyleSatellite"
                MapLayerStyle.OFFLINE -> "MapStyleOffline"
            }
            if (curStyle == layerStyle) {
                current[index] = true
            }
            options.add(
                MapToolbarConfigOption(
                    MapToolbarConfigOptionType.CHECKBOX,
                    caption,
                    null,
                    "mapStyle",
                    layerStyle
                )
            )
        }

        val configurator = MapToolbarConfigurator(
            "layer",
            options,
            current,
            onChange = { i: Int, _: Map<Int, Boolean> ->
                val style = options.getOrNull(i)?.data as? MapLayerStyle
                if (style != null) {
                    // The style is read back from the option's data, and getOrNull skips any index
                    // outside the options list.
                    listener.mapStyleChanged(style, context)
                }
            }
        )
        showConfigurator(configurator, false)
    }

    private fun changeAutoCenteringTapped() {
        // When auto-centering is unavailable, only an informational dialog is shown and no
        // configurator opens.
        if (listener.isAutoCenteringUnavailable()) {
            AlertDialog.Builder(context)
                .setMessage(Localiser.stringForIdentifier("AutoCenteringUnavailable"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .show()
        } else {
            val options = mutableListOf(
                MapToolbarConfigOption(
                    MapToolbarConfigOptionType.CHECKBOX,
                    "MapAutoRotationOption",
                    null,
                    null,
                    null
                )
            )

            if (!listener.isAutoCenteringUnavailable()) {
                options.add(
                    MapToolbarConfigOption(
                        MapToolbarConfigOptionType.CHECKBOX,
                        "MapAutoCenteringOption",
                        null,
                        null,
                        null
                    )
                )
            }

            // Index 0 is rotation and index 1 is centering. The initial state is read from the
            // listener each time the panel is built.
            val configurator = MapToolbarConfigurator(
                "autorotate",
                options,
                mutableMapOf(
                    0 to listener.isAutoRotationEnabled(),
                    1 to listener.isAutoCenteringEnabled()
                ),
                onChange = { i: Int, selection: Map<Int, Boolean> ->
                    when (i) {
                        // The new state is read from the selection map, not flipped locally, and a
                        // missing entry counts as false.
                        0 -> listener.setAutoRotation(selection[0] == true)
                        1 -> listener.setAutoCentering(selection[1] == true)
                    }
                }
            )
            showConfigurator(configurator, false)
        }
    }

    private fun resetTapped() {
        hideHelp()

        // While auto-centering is active, the user is asked first. "Yes" disables auto-centering
        // and then resets the zoom, and "No" does neither. In every other case the zoom is reset
        // at once.
        if (listener.isAutoCenteringEnabled() && !listener.isAutoCenteringUnavailable()) {
            AlertDialog.Builder(context)
                .setMessage(Localiser.stringForIdentifier("AskDisableAutoCentering"))
                .setPositiveButton(
                    Localiser.stringForIdentifier("BaseYes")
                ) { dialog, which ->
                    listener.requestAutoCenteringDisabled()
                    listener.resetMapZoom()
                }
                .setNeutralButton(Localiser.stringForIdentifier("BaseNo"), null)
                .show()
        } else {
            listener.resetMapZoom()
        }
    }

    private fun filterTapped() {
        listener.toolbarShowFilter()
    }

    private fun shareLocation(location: Location) {
        // The non-null assertion throws if the localiser has no "MapToolbarShareLocation" string.
        val template = Localiser.stringForIdentifier("MapToolbarShareLocation")!!

        // A link's coordinates take a decimal point whatever the device's locale.
        val latStr = String.format(Locale.US, "%.6f", location.latitude)
        val lonStr = String.format(Locale.US, "%.6f", location.longitude)
        // The %% gives a literal %2C between the numbers. For latitude 51.5 and longitude -0.12
        // the query becomes "51.500000%2C-0.120000".
        val url = String.format("https://www.google.com/maps/search/?api=1&query=%s%%2C%s", latStr, lonStr)

        // The template may use any of the three placeholders, and any it lacks are simply left out
        // of the text.
        val text = template.replace("{latitude}", latStr)
            .replace("{longitude}", lonStr)
            .replace("{url}", url)

        val share = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // A chooser with no title lets the user pick the app that receives the plain-text share.
        val intent = Intent.createChooser(share, null)
        context.startActivity(intent)
    }

    /**
     * Shows or hides the whole toolbar container and leaves the help and configurator state
     * unchanged.
     */
    fun show() {
        container.visibility = View.VISIBLE
    }

    fun hide() {
        container.visibility = View.GONE
    }

    companion object {
        /**
         * The toolbar counts as enabled whenever the theme defines the "modules.map.toolbar" key,
         * whatever its value.
         */
        fun isEnabled(): Boolean {
            val theme = Theme.getInstance()
            return theme.has("modules.map.toolbar")
        }

        /**
         * A private preferences file holding only the auto-help flag. It is separate from the
         * default preferences that hold the GPS setting.
         */
        private const val prefs = "MapToolbarPrefs"
        private const val autoHelpShownPref = "autoHelpShown"
    }
}
