/*
 * Shows the photos whose bundle IDs arrive in the launching intent as tappable panels placed in an
 * AR scene, positioned from the user's geographic location and compass heading. onCreate wires the
 * views, the guidance handler and the NodeLocationTracker, then preparePhotos loads the PhotoNodes
 * and an optional fixed start position and decodes their bitmaps in the background into
 * cachedBitmaps. Location fixes pass through locationUpdated and handleLocation into the guidance
 * handler and the tracker. Once guidance has finished, the tracker's onARUpdateAvailable callback
 * triggers placeAr, which turns each photo's location into a scene position and adds a front and a
 * back panel. isArPlaced, arPlacedAtLocation and fixedStartPosition together decide whether
 * placement runs again, and walking far enough from the placement point resets it.
 */
package uk.co.lanbetro.core.modules.ar

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import pro.streem.ar.sceneform.AnchorNode
import pro.streem.ar.sceneform.Node
import pro.streem.ar.sceneform.math.Vector3
import pro.streem.ar.sceneform.rendering.ViewRenderable
import pro.streem.ar.sceneform.rendering.ViewSizer
import pro.streem.ar.sceneform.ux.ArFragment
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme

/**
 * The interface methods below are callbacks: NodeLocationTracker reports sensor and scene events
 * through them, and PhotoGalleryGuidanceHandler uses them to ask for the AR fragment, for the
 * photos and for the end of plane scanning.
 */
class ArPhotoGalleryActivity : BaseActivity(), NodeLocationTracker.NodeLocationListener, PhotoGalleryGuidanceListener {
    companion object {
        /**
         * Read once when the companion is initialised and compared with metres from
         * Location.distanceTo and getDistanceFrom. It serves both as the walk-away distance that
         * forces re-placement and as the nearest-photo distance that triggers the too-far warning.
         */
        val RECALIBRATE_AR_DISTANCE = Theme.getInstance().getInt("modules.argallery.recalibrate_distance")
        const val EXTRA_BUNDLES = "ArPhotoGalleryActivity.EXTRA_BUNDLES"

        /**
         * Only the bundle IDs travel in the intent, and preparePhotos reads them back under
         * EXTRA_BUNDLES.
         */
        fun createIntent(context: Context, bundles: List<PageBundle>): Intent {
            val bundleIds = bundles.map { it.bundleId }

            val intent = Intent(context, ArPhotoGalleryActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_BUNDLES, ArrayList(bundleIds))
            return intent
        }
    }

    private val theme = Theme.getInstance()
    private lateinit var photoNodes: List<PhotoNode>
    /**
     * When non-null, its location and bearing stand in for the device fix and compass in
     * handleLocation, preparePhotos and placePhotoNode. needToResetAr and the far-away warning are
     * skipped entirely in that case.
     */
    private var fixedStartPosition: ArPhotoGalleryPosition? = null
    /**
     * Keyed by front image path. It stays null until the background decode in cachePhotoBitmaps
     * completes, and placeAr does nothing while it is null.
     */
    var cachedBitmaps: MutableMap<String, Bitmap>? = null
    private lateinit var nodeLocationTracker: NodeLocationTracker
    private var arFragment: ArFragment? = null
    private lateinit var guidanceView: LinearLayout
    private lateinit var guidanceTitle: TextView
    private lateinit var guidanceDescription: TextView
    private lateinit var guidanceImage: ImageView
    private lateinit var guidanceHandler: PhotoGalleryGuidanceHandler
    private lateinit var debugTextView: TextView
    /**
     * Keeps a second warning dialog from stacking while one is open. It is cleared only by the
     * dialog's Try Again button.
     */
    private var farAwayWarningDialogVisible = false

    private var isArPlaced = false
    /**
     * The fix recorded at placement, which needToResetAr measures against. Null means there is
     * nothing to measure from.
     */
    private var arPlacedAtLocation: Location? = null

    /**
     * Set only by useDebugLocation and never cleared, so from then on every fix is replaced by the
     * theme's debug coordinates.
     */
    private var isUsingDebugLocation = false

    /**
     * Opens the place page for the tapped photo's bundle, with additional content and the map
     * button turned off.
     */
    private fun photoNodeTapped(photoNode: PhotoNode) {
        val intent = Intent(this@ArPhotoGalleryActivity, PlaceActivity::class.java)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", photoNode.place.bundleId)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_ADDITIONAL_CONTENT", true)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_MAP_BUTTON", true)
        startActivity(intent)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun placeAr(ignoreAlreadyPlaced: Boolean = false) {
        if (isArPlaced && !ignoreAlreadyPlaced) {
            return
        }

        if (warnUserIfNearestPhotoTooFarAway()) {
            return
        }

        val cachedBitmaps = this.cachedBitmaps ?: return
        isArPlaced = true
        // Records which fix the panels were placed from: the debug location first, then the fixed
        // start position, then the last device fix.
        arPlacedAtLocation = when {
            isUsingDebugLocation -> debugLocation()
            fixedStartPosition != null -> fixedStartPosition?.location() ?: locationHelper.lastKnownLocation
            else -> locationHelper.lastKnownLocation
        }

        removeAllArNodes()

        for (photoNode in photoNodes) {
            // A photo with no path, or whose file failed to decode, has no entry here and is
            // skipped without placing anything.
            val bitmap = cachedBitmaps[photoNode.frontImagePath] ?: continue
            placePhotoNode(photoNode, bitmap)
        }

        updateDebug()
    }

    /**
     * Places only the first photo, at Vector3.forward() rather than a geographic position, so
     * rendering can be checked without a usable location.
     */
    private fun placeDebugAr() {
        val bitmaps = cachedBitmaps ?: return
        isArPlaced = true
        removeAllArNodes()
        photoNodes.firstOrNull()?.let {
            bitmaps[it.frontImagePath]?.let { image ->
                placePhotoNode(it, image, Vector3.forward())
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun placePhotoNode(photoNode: PhotoNode, bitmap: Bitmap, overridePosition: Vector3? = null) {
        // Returns quietly if the AR fragment or its scene is not attached yet.
        val scene = arFragment?.arSceneView?.scene ?: return
        // For a fixed gallery the tracker is fed the fixed location and bearing before every
        // calculation, so each photo is measured from the same origin.
        fixedStartPosition?.let {
            nodeLocationTracker.onLocationUpdated(it.location(), true)
            nodeLocationTracker.setManualAzimuth(it.bearing)
        }

        // The elevation passed is one less than the photo's own. If the tracker cannot compute a
        // vector, the photo is skipped.
        val position = overridePosition ?: nodeLocationTracker.calculatePositionVector(
            photoNode.location,
            photoNode.elevation - 1.0f
        ) ?: return

        // The same sizer is handed to placeBackNode so the front and back panels match in size.
        val sizer = FixedViewSizer(photoNode.width, photoNode.height)

        // build() completes asynchronously, so photoNode.node stays null until thenAccept runs.
        // updateDebug may see null in the meantime.
        ViewRenderable.builder().setView(this, R.layout.ar_photo)
            .setSizer(sizer)
            .build()
            .thenAccept { renderable ->
                renderable.setShadowCaster(false)
                renderable.setShadowReceiver(false)
                (renderable.view.findViewById(R.id.photo) as ImageView).setImageBitmap(bitmap)

                val anchorNode = AnchorNode()
                anchorNode.renderable = renderable
                scene.addChild(anchorNode)

                nodeLocationTracker.updateNodePosition(
                    anchorNode,
                    position,
                    photoNode.orientation
                )
                photoNode.node = anchorNode

                // The tap listener sits on the front anchor only.
                anchorNode.setOnTapListener { _, _ -> photoNodeTapped(photoNode) }
                
                placeBackNode(anchorNode, sizer)
            }
    }

    /**
     * Adds a child panel showing the back drawable. Its local z of -0.01 puts it just behind the
     * front, so it is what shows from behind. As a child it moves with the parent and is removed
     * along with it.
     */
    private fun placeBackNode(parentNode: Node, sizer: ViewSizer) {
        ViewRenderable.builder().setView(this, R.layout.ar_photo)
            .setSizer(sizer)
            .build()
            .thenAccept { renderable ->
                renderable.setShadowCaster(false)
                renderable.setShadowReceiver(false)
                (renderable.view.findViewById(R.id.photo) as ImageView).setImageResource(R.drawable.arphoto_back)

                val backNode = Node()
                backNode.renderable = renderable
                parentNode.addChild(backNode)
                backNode.localPosition = Vector3(0f, 0f, -0.01f)
            }
    }

    /**
     * Children are copied to a list before removal so the scene's collection is not changed during
     * iteration. Only AnchorNodes are removed, and back panels go with their parents.
     */
    private fun removeAllArNodes() {
        val scene = arFragment?.arSceneView?.scene ?: return

        val nodes = scene.children.toList()
        for (node in nodes) {
            if (node !is AnchorNode) {
                continue
            }
            scene.removeChild(node)
        }
    }

    /**
     * Must run after guidanceHandler and nodeLocationTracker are assigned in onCreate, because
     * both are lateinit and used here. A missing extra gives an empty photo list and no fixed
     * position. For a fixed gallery, the guidance gets its location at once and compass accuracy
     * is reported as high, because the bearing comes from the fixed position.
     */
    private fun preparePhotos() {
        val bundleIds = intent.getStringArrayListExtra(EXTRA_BUNDLES)
        val (nodes, position) = bundleIds?.let { PhotoNode.photoNodes(this, it) } ?: Pair(
            emptyList(),
            null
        )
        photoNodes = nodes
        fixedStartPosition = position

        guidanceHandler.reset(fixedStartPosition?.description)
        guidanceHandler.startUpdating()
        fixedStartPosition?.let {
            guidanceHandler.locationUpdated(it.location())
            nodeLocationTracker.setManualAzimuth(it.bearing)
            guidanceHandler.compassAccuracyUpdated(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        }

        cachePhotoBitmaps()
    }

    private fun cachePhotoBitmaps() {
        // The list is snapshotted so the background thread iterates its own copy.
        val photoNodes = this.photoNodes.toList()
        // decode the photos off the main thread, then hand them over on the UI thread
        doAsync {
            val bitmaps = HashMap<String, Bitmap>()
            for (photoNode in photoNodes) {
                val path = photoNode.frontImagePath ?: continue
                // decodeFile yields null for unreadable files, and those paths are simply left out
                // of the map.
                BitmapFactory.decodeFile(path)?.let { bitmaps[path] = it }
            }
            // The map is published on the UI thread, only after it is complete, where placeAr
            // reads it.
            uiThread { cachedBitmaps = bitmaps }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun updateDebug() {
        val debug = ArrayList<String>()

        if (isArPlaced) {
            photoNodes.firstOrNull()?.let {
                val node = it.node
                if (node != null) {
                    val position = node.worldPosition
                    if (position != null) {
                        debug.add("${it.place.title}:${position.x},${position.y},${position.z}")
                    }
                }
            }
        }

        debug.add(nodeLocationTracker.debugInfo())
        debugTextView.text = debug.joinToString(" ; ")
    }

    /**
     * Feeds the debug fix to the guidance handler and the tracker immediately. It then flags it so
     * later device fixes are swapped for it as well.
     */
    private fun useDebugLocation() {
        val location = debugLocation()

        guidanceHandler.locationUpdated(location)
        nodeLocationTracker.onLocationUpdated(location, true)

        isUsingDebugLocation = true
    }

    /**
     * Builds a new Location on each call with an accuracy of 5 metres. That passes the 10-metre
     * accuracy check in needToResetAr.
     */
    private fun debugLocation(): Location {
        val latitude = theme.getDouble("modules.argallery.debug_latitude")
        val longitude = theme.getDouble("modules.argallery.debug_longitude")

        val location = Location("fake")
        location.latitude = latitude
        location.longitude = longitude
        location.accuracy = 5f

        return location
    }

    /**
     * Each entry pairs a title with an action, and the tapped index selects the action. Placement
     * entries run only on API N and above, matching placeAr's requirement.
     */
    private fun showDebugMenu() {
        val items = listOf(
            "Set debug location" to { useDebugLocation() },
            "Set azimuth" to { overrideAzimuth() },
            "Place debug AR" to {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeDebugAr()
                }
            },
            "Force place AR with rotation" to {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeAr(ignoreAlreadyPlaced = true)
                }
            },
            "Force place AR (no rotation)" to {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeAr(ignoreAlreadyPlaced = true)
                }
            }
        )
        val itemTitles = items.map { it.first }.toTypedArray()

        AlertDialog.Builder(this)
            .setItems(itemTitles) { _, which ->
                if (which >= 0 && which < items.size) {
                    val clickListener = items[which].second
                    clickListener()
                }
            }
            .show()
    }

    /**
     * The input accepts digits only, so "90" becomes 90f. Empty or unparsable text is ignored. A
     * successful override also marks compass accuracy as high so guidance can proceed.
     */
    private fun overrideAzimuth() {
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_NUMBER

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Manual Override")
            .setMessage("Azimuth")
            .setNeutralButton("Cancel", null)
            .setPositiveButton("Set") { _, _ ->
                val azimuth = editText.text.toString().toFloatOrNull()
                if (azimuth != null) {
                    nodeLocationTracker.setManualAzimuth(azimuth)
                    guidanceHandler.compassAccuracyUpdated(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                }
            }
        alertDialog.setView(editText)
        alertDialog.show()
    }

    /**
     * Called by the tracker, and the trigger for automatic first placement. It only places once
     * guidance has finished and nothing is placed yet.
     */
    override fun onARUpdateAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateDebug()
            if (guidanceHandler.isFinished && !isArPlaced) {
                placeAr()
            }
        }
    }

    override fun compassSensitivityChanged(accuracy: Int) {
        guidanceHandler.compassAccuracyUpdated(accuracy)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun dataChanged() {
        updateDebug()
    }

    /**
     * Views and the guidance handler are set up before preparePhotos, which calls into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arphotogallery)

        guidanceView = findViewById(R.id.lyt_guidance)
        guidanceTitle = findViewById(R.id.txt_guidance_title)
        guidanceDescription = findViewById(R.id.txt_guidance_description)
        guidanceImage = findViewById(R.id.img_guidance)
        guidanceHandler =
            PhotoGalleryGuidanceHandler(guidanceView, this, guidanceTitle, guidanceImage, guidanceDescription)
        debugTextView = findViewById(R.id.txt_debug)

        guidanceView.setOnClickListener { guidanceHandler.guidanceTapped() }
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        if (theme.getBoolean("modules.argallery.debug")) {
            debugTextView.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    showDebugMenu()
                }
            }
        } else {
            debugTextView.visibility = View.GONE
        }

        // arFragment is captured when the fragment attaches rather than looked up. addArFragment
        // relies on it being non-null to avoid adding a second fragment.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment.id == R.id.arFragment) {
                arFragment = fragment as? ArFragment
            }
        }

        // Created before preparePhotos, which calls setManualAzimuth on it.
        nodeLocationTracker = NodeLocationTracker(this, this)

        preparePhotos()
    }


    /**
     * Guidance restarts on resume unless a fixed gallery has already finished it. This means
     * returning from a place page does not repeat guidance for fixed galleries.
     */
    override fun onResume() {
        super.onResume()

        nodeLocationTracker.startSensor()

        if (fixedStartPosition == null || !guidanceHandler.isFinished) {
            guidanceHandler.reset(fixedStartPosition?.description)
        }
        guidanceHandler.showInitialDialogAndStartUpdating(this)
    }

    /**
     * Sensors and guidance updates stop before super.onPause.
     */
    override fun onPause() {
        nodeLocationTracker.stopSensor()
        guidanceHandler.stopUpdating()

        super.onPause()
    }

    override fun createLocationHelper() {
        super.createLocationHelper()

        // Fixes arrive at most once a second and are requested about every five seconds. Both
        // values are in milliseconds.
        mLocationHelper.setLocationRequestFastestInterval(1000L)
        mLocationHelper.setLocationRequestInterval(5000L)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun handleLocation(location: Location?): Boolean {
        val updatedLocation = fixedStartPosition?.location() ?: location

        updatedLocation?.let {
            if (needToResetAr(it)) {
                arPlacedAtLocation = null
                isArPlaced = false
                guidanceHandler.reset(fixedStartPosition?.description)
                guidanceHandler.startUpdating()
                Toast.makeText(this, Localiser.stringForIdentifier("PhotoGalleryGuidance.ReplacingAR"), Toast.LENGTH_SHORT)
                    .show()
            }

            guidanceHandler.locationUpdated(it)
            nodeLocationTracker.onLocationUpdated(it)

            updateDebug()
        }

        return true
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun locationUpdated(location: Location?): Boolean {
        super.locationUpdated(location)

        return if (isUsingDebugLocation) {
            handleLocation(debugLocation())
        } else {
            handleLocation(location)
        }
    }

    /**
     * Applies only to non-fixed galleries that have been placed. For example, with a threshold of
     * 50, a fix 60 m from the placement point at 8 m accuracy returns true. The same fix at 15 m
     * accuracy, or before any placement, returns false.
     */
    private fun needToResetAr(currentLocation: Location) = if (fixedStartPosition == null) {
        arPlacedAtLocation?.let {
            val distance = currentLocation.distanceTo(it)
            distance >= RECALIBRATE_AR_DISTANCE && currentLocation.accuracy <= 10.0f
        } == true
    } else {
        false
    }

    /**
     * Adds the AR fragment only once, tracked through the attach listener in onCreate.
     */
    override fun addArFragment() {
        if (arFragment != null) {
            return
        }

        supportFragmentManager.beginTransaction().add(R.id.arFragment, ArFragment::class.java, null).commit()
    }

    /**
     * Hides the plane discovery hint and the detected-plane overlay.
     */
    override fun stopScanning() {
        arFragment?.planeDiscoveryController?.hide()
        arFragment?.arSceneView?.planeRenderer?.isVisible = false
    }

    override fun guidanceUpdated(guidance: PhotoGalleryGuidance?) {

    }

    /**
     * Forces placement even if panels already exist, replacing them.
     */
    override fun addPhotos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            placeAr(true)
        }
    }

    /**
     * Returns true when placement should wait. That happens when a dialog is already showing, when
     * there is no fix, or when the nearest photo is at least RECALIBRATE_AR_DISTANCE away. With no
     * photos, nearestDistance stays at Double.MAX_VALUE, so the warning is shown.
     */
    private fun warnUserIfNearestPhotoTooFarAway(): Boolean {
        // nothing to do if this is a fixed position AR photo gallery
        if (fixedStartPosition != null) {
            return false
        }

        // don't alert again if we're currently displaying a too far away warning
        if (farAwayWarningDialogVisible) {
            return true
        }

        var nearestDistance = Double.MAX_VALUE
        // Without a fix placement waits, so a later update can try again.
        val location = (if (isUsingDebugLocation) debugLocation() else locationHelper.lastKnownLocation) ?: return true
        for (photoNode in photoNodes) {
            val distance = photoNode.place.getDistanceFrom(location)
            if (distance < nearestDistance) {
                nearestDistance = distance
            }
        }

        // For example, with a threshold of 100, a nearest photo at 120 m shows the dialog and
        // blocks placement, while one at 80 m lets placement continue.
        return if (nearestDistance >= RECALIBRATE_AR_DISTANCE) {
            farAwayWarningDialogVisible = true

            val alertDialog = AlertDialog.Builder(this)
                .setTitle(Localiser.stringForIdentifier("PhotoGalleryGuidance.TooFarAwayTitle"))
                .setMessage(Localiser.stringForIdentifier("PhotoGalleryGuidance.TooFarAwayBody"))
                .setPositiveButton(Localiser.stringForIdentifier("PhotoGalleryGuidance.TryAgain")) { _: DialogInterface, _: Int ->
                    farAwayWarningDialogVisible = false
                    // Try Again restarts guidance, so placement is attempted again through
                    // onARUpdateAvailable. Because the dialog is not cancelable, only its two
                    // buttons can close it, and that keeps farAwayWarningDialogVisible accurate.
                    arPlacedAtLocation = null
                    guidanceHandler.reset(fixedStartPosition?.description)
                    guidanceHandler.startUpdating()
                }
                .setNegativeButton(Localiser.stringForIdentifier("PhotoGalleryGuidance.CancelGallery")) { _: DialogInterface, _: Int ->
                    finish()
                }
                .setCancelable(false)

            alertDialog.show()

            true
        } else {
            false
        }
    }
}
