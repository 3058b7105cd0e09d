/*
 * Shows nature places as map pins and nature trails as selectable map tracks. Pins for places not
 * yet recorded as found are drawn in greyscale. Setup builds the map controller, the toolbar, the
 * bottom sheet and the help overlay. Each resume or un-hide reloads the found friends from the
 * database, rebuilds the pins and registers a local broadcast receiver that repeats that refresh;
 * each pause or hide unregisters it. Tapping a found place opens its souvenir module, while
 * tapping an unfound friend shows an alert. Picking a trail in the toolbar configurator draws it
 * as the only track and fills the bottom sheet with its details.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.net.URI

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.Bundles
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.MapLayerStyle
import uk.co.lanbetro.core.modules.mapping.MapToolbarButton
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigOption
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigOptionType
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigurator
import uk.co.lanbetro.core.modules.mapping.MapToolbarController
import uk.co.lanbetro.core.modules.mapping.MapToolbarListener
import uk.co.lanbetro.core.modules.mapping.NuMapController
import uk.co.lanbetro.core.modules.mapping.NuMapControllerListener
import uk.co.lanbetro.core.modules.mapping.NuPin
import uk.co.lanbetro.core.modules.mapping.NuTrack
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.modules.updater.HtmlBody
import uk.co.lanbetro.core.modules.updater.HtmlElement
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader
import uk.co.lanbetro.core.utils.showModule

/**
 * Acts as both the map listener and the toolbar listener, so pin taps, map taps and toolbar
 * actions all come back here; most toolbar callbacks just forward to mapController.
 */
class NatureFriendsFragment : BaseFragment(), NuMapControllerListener, MapToolbarListener {

    /**
     * Assigned in setupContentLayout only when the map child fragment is a SupportMapFragment. The
     * resume, pause and toolbar code uses it without a check, so they depend on that assignment
     * having happened.
     */
    private lateinit var mapController: NuMapController
    private lateinit var notFoundAlert: View
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    private lateinit var friendsInfoWebView: ObservableWebView
    /**
     * Created on the first showBottomSheet call and reused afterwards. It stays null until a trail
     * is picked, which is why the lifecycle methods reach it with safe calls.
     */
    private var bottomSheetContent: RichContentController? = null
    private lateinit var mapToolbarController: MapToolbarController
    private lateinit var bundles: Bundles
    private lateinit var db: NatureFriendsDatabase
    private lateinit var helpContainer: View
    private lateinit var helpWebView: WebView
    private var helpContent: RichContentController? = null
    /**
     * Makes the zoom-to-fit run only on the first resume, so later resumes keep whatever pan or
     * zoom the user chose.
     */
    private var zoomedOnFirstLoad = false
    /**
     * Holds the info web view's last vertical scroll offset, which the bottom sheet callback
     * reads.
     */
    private var currentWebViewScrollY = 0
    private val theme = Theme.getInstance()

    /**
     * Loaded once during setup. Configurator option indices match indices in this list, so its
     * order must not change while the configurator is shown.
     */
    internal var trails: List<TrailBundle> = emptyList()
    private val pinTagFriend = "friend"
    private val pinTagOther = "other"
    private val actionTracks = "ndTracks"
    /**
     * Keyed by media name, with an underscore prefix for the greyscale variant, so the colour and
     * grey bitmaps of one image are cached separately; for example "owl" and "_owl".
     */
    private val cachedImages: MutableMap<String, Bitmap> = mutableMapOf()

    private val defaultFoundFriendPin = "pin_found_friend"
    private val defaultNotFoundFriendPin = "pin_notfound_friend"
    private val defaultOtherPin = "map_pin_default"
    override fun getContentLayout(): Int = R.layout.activity_nature_friends

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        context ?: return
        val view: View = contentView ?: return

        (childFragmentManager.findFragmentById(R.id.mapView) as? SupportMapFragment)?.let {
            mapController = NuMapController(requireContext(), it, this)
        }
        val buttons = listOf(
            MapToolbarButton(
                R.drawable.map_pick_trail,
                "MapToolbarNatureTracksButtonHelp",
                actionTracks
            ), MapToolbarButton.centeringButton(), MapToolbarButton.resetButton(), MapToolbarButton.layersButton()
        )
        // The filter is disabled here, which is why toolbarShowFilter has nothing to do.
        mapToolbarController = MapToolbarController(requireContext(), view.findViewById(R.id.lyt_toolbar), buttons, this, disableFilter = true)
        notFoundAlert = view.findViewById(R.id.lyt_friend_not_found)
        val notFoundTextView = view.findViewById<TextView>(R.id.txt_friend_not_found)
        notFoundTextView.text = theme.getString("modules.friends.not_found_text")
        theme.applyToTextView(notFoundTextView, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        val closeNotFoundBtn = view.findViewById<ImageButton>(R.id.btn_close)
        theme.applyTintToImageButton("general.ui_button_primary_normal_color", closeNotFoundBtn)
        closeNotFoundBtn.setOnClickListener {
            closeNotFound()
        }

        // The callback below turns the start of a drag into a snap back to expanded whenever the
        // web view is scrolled down. For example, at scrollY 120 a downward swipe keeps the sheet
        // open instead of collapsing it.
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheetContainer))
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING && currentWebViewScrollY > 0) {
                    // likely user is just wanting to use the scroll view, not drag the sheet
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        // The sheet starts hidden; only showBottomSheet expands it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        friendsInfoWebView = view.findViewById(R.id.wv_friends_info)
        friendsInfoWebView.onScrollChangeCallback = object : ObservableWebView.OnWebScrollChangeListener {
            override fun onScrollChanged(currentHorizontalScroll: Int, currentVerticalScroll: Int, oldHorizontalScroll: Int, oldVerticalScroll: Int) {
                // track scroll position so dragging the bottom sheet can be told apart from scrolling the web view
                currentWebViewScrollY = currentVerticalScroll
            }
        }

        helpContainer = view.findViewById(R.id.lyt_help_container)
        helpWebView = view.findViewById(R.id.wv_friends_help)
        // almost fully transparent background
        helpWebView.setBackgroundColor(Color.argb(1, 255, 255, 255))
        val closeHelpBtn = view.findViewById<ImageButton>(R.id.btn_close_help)
        theme.applyTintToImageButton("general.ui_button_primary_normal_color", closeHelpBtn)
        closeHelpBtn.setOnClickListener {
            closeHelp()
        }
        setTitle(theme.getString("modules.friends.title"))
        bundles = Bundles(requireContext())
        // Only trails in the "_nature" group are offered; updatePlaces uses the same group for its
        // pins.
        trails = bundles.trails(listOf("_nature"))

        db = NatureFriendsDatabase(requireContext())

        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        actualOnResume()
    }

    override fun onPause() {
        super.onPause()
        actualOnPause()
    }

    /**
     * Showing or hiding through a fragment transaction does not by itself pause or resume the
     * fragment, so hiding runs the same pause and resume pair as the lifecycle callbacks.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            actualOnPause()
        } else {
            actualOnResume()
        }
    }

    /**
     * Found friends are loaded before updateMap so each pin's greyscale choice uses fresh data.
     * The first zoom runs after the pins are set, so the fit covers them.
     */
    private fun actualOnResume() {
        mapController.onResume()
        db.loadFoundFriends()
        updateMap()
        if (!zoomedOnFirstLoad) {
            zoomToShowPlaces()
            zoomedOnFirstLoad = true
        }
        context?.let {
            // Registered on every resume and unregistered in actualOnPause; the two calls must
            // stay paired.
            LocalBroadcastManager.getInstance(it).registerReceiver(friendsReceiver, IntentFilter("BROADCAST_NATURE_FRIEND_FOUND"))
        }
        showHelpIfNotSeen()
        helpContent?.onResume()
        bottomSheetContent?.onResume()
        // The keep-awake theme flag applies only while this screen is active; actualOnPause clears
        // it.
        view?.keepScreenOn = theme.getBoolean("modules.friends.keep_device_awake")
    }

    private fun actualOnPause() {
        mapController.onPause()
        helpContent?.onPause()
        bottomSheetContent?.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(friendsReceiver)
        }
        view?.keepScreenOn = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_friends, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_help -> {
                showHelp()
                true
            }
            R.id.action_toggle_map_help -> {
                mapToolbarController.toggleHelp()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Lets a friend found elsewhere recolour its pin while this screen is visible, by running the
     * same reload and redraw as resume.
     */
    private val friendsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            db.loadFoundFriends()
            updateMap()
        }
    }

    private fun zoomToShowPlaces() {
        // 40 dp of padding around the pins, or none when the fragment is detached from its
        // context.
        val padding = context?.let { theme.dpToPixels(it, 40) } ?: 0
        mapController.animateMapToShowCoordinates(mapController.pins.map {
            it.coordinate
        }, padding, true)
    }

    private fun updateMap() {
        updatePlaces()
        mapController.reload()
    }

    /**
     * Rebuilds every pin from the "_nature" places. Pages in the "_friend" badge group get the
     * friend tag and zIndex 3, so they draw above other places at zIndex 2. A page with a media
     * pin uses that image, greyscale while not found; if the image can't load, the page gets no
     * pin. Pages without a media pin use the default resource.
     */
    private fun updatePlaces() {
        val pages = bundles.places(listOf("_nature"))
        val nuPins: MutableList<NuPin> = mutableListOf()

        for (page in pages) {
            val pinTag: String
            val zIndex: Float
            if (page.badgeGroups.contains("_friend")) {
                pinTag = pinTagFriend
                zIndex = 3.0f
            } else {
                pinTag = pinTagOther
                zIndex = 2.0f
            }

            var pin = if (page.mediaLibraryPin != null) loadImage(
                page.mediaLibraryPin!!,
                !db.isFriendFound(page.bundleId)
            )
                ?.let {
                    BitmapDescriptorFactory.fromBitmap(it)
                } else BitmapDescriptorFactory.fromResource(R.drawable.map_pin_default)

            pin?.let {
                nuPins.add(
                    NuPin(
                        page.latLonPoint,
                        it,
                        anchor = 0.5f to 1.0f,
                        zIndex = zIndex,
                        label = page.title,
                        tag = pinTag,
                        data = page
                    )
                )
            }
        }
        // Replaces the whole pin list; updateMap calls reload afterwards to draw it.
        mapController.pins = nuPins
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it loads the image at scale 3 and
     * desaturates it when asked. A successful result is stored under the prefixed identifier; a
     * missing image returns null and is not cached.
     */
    private fun loadImage(name: String, desaturated: Boolean): Bitmap? {
        val identifier = if (desaturated) "_$name" else name
        var bitmap = if (cachedImages.containsKey(identifier)) {
            cachedImages[identifier]
        } else {
            val img = MediaLibrary.bitmapWithName(name, true, scale = 3)
            if (img != null && desaturated) {
                desaturateImage(img)
            } else {
                img
            }
        }
        bitmap?.let { cachedImages[identifier] = it }
        return bitmap
    }

    /**
     * Draws the original into a new bitmap of the same size through a zero-saturation colour
     * matrix, giving a grey copy that keeps its alpha; the original is left unchanged.
     */
    private fun desaturateImage(originalBitmap: Bitmap): Bitmap {
        val grayBitmap =
            Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(grayBitmap)
        val paint = Paint()
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
        return grayBitmap
    }

    /**
     * Shows the list of nature trails in the toolbar configurator, with an extra "Hide Track"
     * button while a track is shown.
     *
     * @param refresh passed on to the toolbar controller when showing the configurator.
     */
    private fun showTracksListConfigurator(refresh: Boolean = false) {
        // Each trail becomes a checkbox option that carries the trail as its data; a trail with a
        // null title throws here.
        val options = trails.map {
            MapToolbarConfigOption(
                MapToolbarConfigOptionType.CHECKBOX,
                it.title!!,
                null,
                "trail",
                it
            )
        }.toMutableList()

        // The Hide Track button is added only while a track is shown. Its index is the trail
        // count; with 3 trails it is index 3, after indices 0 to 2.
        val extraCurrentSelection = if (mapController.tracks.isNotEmpty()) {
            val item = options.size
            options.add(MapToolbarConfigOption(MapToolbarConfigOptionType.BUTTON, "Hide Track", R.drawable.map_toolbar_none, null, null))
            item
        } else null

        // An option is checked only when its TrailBundle equals the data of the first shown track.
        // The Hide button's null data never matches a shown trail, and with no tracks every option
        // is unchecked.
        val currentStateMap =
            options.mapIndexed { index, option -> index to (mapController.tracks.isNotEmpty() && option.data as? TrailBundle == mapController.tracks[0].data as? TrailBundle) }
                .toMap().toMutableMap()
        // The Hide index is tested first, so trails[index] is only reached for indices that came
        // from the trails list.
        val trackConfigurator = { index: Int, _: MutableMap<Int, Boolean> ->
            if (index == extraCurrentSelection) {
                removeTrail()
            } else {
                val trail = trails[index]
                showTrail(trail)
                showBottomSheet(trail)
            }
        }
        val config = MapToolbarConfigurator(
            "natureTracks", options, currentStateMap, trackConfigurator
        )
        // Passing refresh lets showTrail redraw an already open configurator with the new checked
        // state and the Hide button.
        mapToolbarController.showConfigurator(config, refresh)
    }

    private fun showNotFound() {
        notFoundAlert.visibility = View.VISIBLE
    }

    private fun closeNotFound() {
        notFoundAlert.visibility = View.GONE
    }

    /**
     * Shows the help once per install, tracked by a default shared preference flag.
     */
    private fun showHelpIfNotSeen() {
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it) ?: return
            if (prefs.getBoolean("natureFriendHelpSeen", false).not()) {
                showHelp()
                prefs.edit().putBoolean("natureFriendHelpSeen", true).apply()
            }
        }
    }

    /**
     * Reuses one help controller and reloads nf.html with its swiper assets on every call. It also
     * hides the toolbar and the bottom sheet so the overlay stands alone; closeHelp brings back
     * only the toolbar.
     */
    private fun showHelp() {
        val context = activity ?: return
        helpContainer.visibility = View.VISIBLE
        val content = helpContent ?: RichContentController(
            context, helpWebView, audioServiceBridge, null
        )
        helpContent = content
        val html = AssetReader.readFileAsString(context, "nf.html")
        content.loadHTML(html, listOf("swiper/swiper-bundle.min.css", "swiper/swiper-bundle.min.js"))

        mapToolbarController.hide()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun closeHelp() {
        helpContainer.visibility = View.GONE
        mapToolbarController.show()
    }

    /**
     * The toast appears only when centering or rotation was actually on.
     */
    internal fun showTrail(trail: TrailBundle) {
        if (isAutoCenteringEnabled() || isAutoRotationEnabled()) {
            // tracks are shown without automatic centering or rotation
            setAutoCentering(false)
            setAutoRotation(false)
            context?.let {
                Toast.makeText(it, Localiser.stringForIdentifier("AutoCenteringRotationDisabled"), Toast.LENGTH_SHORT).show()
            }
        }

        val coords = trail.trackPoints.map {
            LatLng(it.latitude, it.longitude)
        }

        val track = NuTrack(trackColor(trail), theme.getFloat("modules.map.trail_width"), coords, 1.0f, trail)

        // Replaces any earlier track, so at most one trail is drawn at a time.
        mapController.tracks = listOf(track)
        mapController.reload()
        // Fits the camera to the trail's points with no padding.
        mapController.animateMapToShowCoordinates(coords, 0, animate = true)
        // Refreshes the open configurator so the new trail shows as checked and the Hide button
        // appears.
        showTracksListConfigurator(refresh = true)
    }

    /**
     * Clears the track and closes both the configurator and the bottom sheet.
     */
    internal fun removeTrail() {
        mapController.tracks = emptyList()
        mapController.reload()
        mapToolbarController.hideConfigurator()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Builds the sheet's HTML from a heading with the title, then distance and time paragraphs
     * when present. The description is inserted as raw HTML, and the summary branch runs when the
     * description is null. A null title throws.
     */
    internal fun showBottomSheet(trail: TrailBundle) {
        val context = activity ?: return
        val controller = bottomSheetContent ?: RichContentController(
            context, friendsInfoWebView, audioServiceBridge, null
        )
        bottomSheetContent = controller
        val bodyHtml = HtmlBody()
        bodyHtml.add(HtmlElement("h1", trail.title!!, ""))
        trail.distance?.let {
            bodyHtml.add(HtmlElement.p(it))
        }
        trail.timeTaken?.let {
            bodyHtml.add(HtmlElement.p(it))
        }
        trail.description?.let {
            bodyHtml.add(HtmlElement.raw(it))
        } ?: trail.summary?.let {
            bodyHtml.add(HtmlElement.p(it))
        }

        val html = """
            <html>
            <head>
            </head>
            <body>
            ${bodyHtml.string()}
            </body>
            </html>
        """
        controller.loadHTML(html)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Parses the trail's own colour string, such as "#2E7D32", with Color.parseColor, which throws
     * on unrecognised text; otherwise uses the theme's trail colour.
     */
    private fun trackColor(trail: TrailBundle): Int {
        return if (trail.primaryColor != null) Color.parseColor(trail.primaryColor) else theme.getColor("modules.map.trail_color")
    }

    /**
     * A tap on a found place closes the alert and opens its souvenir module. A tap on an unfound
     * friend shows the alert, while unfound non-friend places and pins without a PageBundle do
     * nothing.
     */
    override fun pinTapped(pin: NuPin) {
        val context = activity ?: return
        val bundle = pin.data as? PageBundle
        bundle?.let {
            if (db.isFriendFound(it.bundleId)) {
                closeNotFound()
                // open the souvenir for the found friend
                val url = URI.create("wt://souvenir/${it.bundleId}")
                showModule(context, url, preferSpecificActivity = true)
            } else if (pin.tag == pinTagFriend) {
                showNotFound()
            }
        }
    }

    /**
     * Any tap on the map itself dismisses the not-found alert.
     */
    override fun mapTapped(coordinate: LatLng) {
        closeNotFound()
    }

    override fun currentMapStyle(): MapLayerStyle {
        return mapController.currentMapStyle()
    }

    override fun mapStyleChanged(style: MapLayerStyle, callerContext: Context?) {
        mapController.mapStyleChanged(style, context)
    }

    override fun setAutoCentering(enabled: Boolean) {
        mapController.setAutoCentering(enabled)
    }

    override fun setAutoRotation(enabled: Boolean) {
        mapController.setAutoRotation(enabled)
    }

    override fun resetMapZoom() {
        mapController.resetMapZoom()
    }

    override fun isAutoCenteringEnabled(): Boolean {
        return mapController.isAutoCenteringEnabled()
    }

    override fun isAutoCenteringUnavailable(): Boolean {
        return mapController.isAutoCenteringUnavailable()
    }

    override fun isAutoRotationEnabled(): Boolean {
        return mapController.isAutoRotationEnabled()
    }

    override fun toolbarShowFilter() {
        // not applicable (not enabled above)
    }

    override fun requestAutoCenteringDisabled() {
        mapController.requestAutoCenteringDisabled()
    }

    /**
     * Only the tracks button is handled here; other custom actions are ignored.
     */
    override fun handleCustomAction(action: String) {
        if (action == actionTracks) {
            showTracksListConfigurator()
        }
    }
}
