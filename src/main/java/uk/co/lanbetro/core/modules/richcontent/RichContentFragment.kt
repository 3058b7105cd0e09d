/*
 * Shows PageBundles in a WebView through a RichContentController, which calls back through the
 * RichContentControllerListener methods. setupContentLayout must run first, because it creates the
 * controller, the waypoint bar and the banner before loading the bundle named by EXTRA_PAGE_ID.
 * loadPageBundleId and waypointUpdated both end in show. show stores pageBundle, sets the title
 * and loads the page, then refreshes the waypoint bar, the additional-content banner and the
 * options menu. onResume, onPause and location updates are passed on to the controller.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.io.File
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.places.PlaceMenu
import uk.co.lanbetro.core.modules.settings.SettingsActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity

/**
 * Shows a page or place bundle as rich content. Links inside the page may load another bundle in
 * place, and a place on the active trail gets the previous/next waypoint bar.
 */
class RichContentFragment : BaseFragment(), RichContentControllerListener, WaypointBarListener {
    companion object {
        /**
         * Argument keys; callers and this fragment must agree on these exact string values.
         */
        const val EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"
        const val EXTRA_UPDATE_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_UPDATE_BUTTON"
        const val EXTRA_SETTINGS_BUTTON = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SETTINGS_BUTTON"
        const val EXTRA_DISABLE_ADDITIONAL_CONTENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_ADDITIONAL_CONTENT"
    }

    private var controller: RichContentController? = null
    private var waypointBar: WaypointBar? = null
    /**
     * The bundle on screen; the options menu, the place menu and updateForWebContent all read it.
     */
    private var pageBundle: PageBundle? = null
    private var additionalContentBanner: Button? = null
    /**
     * Set in setupContentLayout; updateForWebContent reads it when refreshing favourite status.
     */
    private lateinit var webView: WebView

    override fun getContentLayout(): Int = R.layout.activity_rich_content

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val view = contentView ?: return
        webView = view.findViewById(R.id.wv_rich_content)
        // This fragment is passed in as the listener, so the controller can call loadPageBundleId
        // and the other listener methods.
        controller = RichContentController(activity, webView, audioServiceBridge, this)
        waypointBar = WaypointBar(view, this)
        // Stays hidden until show finds the page is a place on the active trail.
        waypointBar?.hide()
        additionalContentBanner = view.findViewById(R.id.btn_additional_content)
        // Without this, onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true)

        // With no page id nothing is loaded and the screen stays empty.
        getArgumentString(EXTRA_PAGE_ID, null)?.let { loadPageBundleId(it) }
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onPause() {
        super.onPause()
        controller?.onPause()
    }

    override fun locationUpdated() {
        super.locationUpdated()
        // Only a known location reaches the controller.
        lastLocation?.let { controller?.showHideLocationContent(it) }
    }

    private fun show(bundle: PageBundle) {
        pageBundle = bundle
        setTitle(bundle.title)
        controller?.loadPage(bundle)
        updateWaypointBar(bundle)
        updateAdditionalContentBanner(bundle)
        // Rebuilds the menu so the place-only item follows the newly shown bundle.
        activity?.invalidateOptionsMenu()
    }

    /**
     * A page with additional content offers it in a banner, unless it was opened from that content.
     */
    private fun updateAdditionalContentBanner(bundle: PageBundle) {
        val ctx = context ?: return
        val banner = additionalContentBanner ?: return
        val content = AdditionalContent(ctx, bundle.bundleId)
        if (content.items.isEmpty() || getArgumentBoolean(EXTRA_DISABLE_ADDITIONAL_CONTENT, false)) {
            banner.visibility = View.GONE
            return
        }
        // A null or empty primary call-to-action title falls back to the content's own title.
        banner.text = content.primaryCTATitle()?.takeIf { it.isNotEmpty() } ?: content.title
        banner.visibility = View.VISIBLE
        banner.setOnClickListener {
            // The event is logged, with the bundle id, before the additional content screen
            // starts.
            AnalyticsManager.event(AnalyticsEvent(AnalyticsEvent.EVENT_ADDITIONAL_CONTENT_BANNER, bundle.bundleId))
            startActivity(Intent(ctx, AdditionalContentActivity::class.java)
                .putExtra(AdditionalContentFragment.EXTRA_BUNDLE_ID, bundle.bundleId))
        }
    }

    private fun updateWaypointBar(bundle: PageBundle) {
        val ctx = context ?: return
        val bar = waypointBar ?: return
        val trailId = TrailCompletionManager(ctx).activeTrail()
        // All three conditions must hold: the page is a place, a trail is active and the bar is
        // enabled; otherwise no trail is looked up.
        val trail = if (bundle.isPlace && trailId != null && WaypointBar.isEnabled())
            LanbeTroBundleManager.getBundle(ctx, trailId, "Trails", null, TrailBundle::class.java)
        else null
        // A trail id that loads no bundle also hides the bar.
        if (trail == null) {
            bar.hide()
        } else {
            bar.update(trail, bundle)
        }
    }

    // region RichContentControllerListener

    override fun isResourceAvailable(url: String): Boolean {
        val path = Uri.parse(url).path ?: return false
        return File(path).exists()
    }

    override fun resourceUnavailable(kind: String) {
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setMessage(getString(R.string.rich_content_resource_unavailable, kind))
            .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
            .show()
    }

    override fun loadPageBundleId(bundleId: String) {
        val ctx = context ?: return
        // Looked up as a place first, then as a page; if neither is found, the current page stays.
        val bundle = LanbeTroBundleManager.getBundle(ctx, bundleId, "PageBundles", "place", PageBundle::class.java)
            ?: LanbeTroBundleManager.getBundle(ctx, bundleId, "PageBundles", "page", PageBundle::class.java)
            ?: return
        show(bundle)
    }

    /**
     * An action link ran inside the page (such as a trail reset); the page's state is shown again.
     */
    override fun updateForWebContent(flag: Boolean) {
        // The favourite status and the waypoint bar are refreshed for the current bundle without
        // reloading the page.
        pageBundle?.let {
            PageURLActionHandler.updateFavouriteStatus(webView, it)
            updateWaypointBar(it)
        }
        activity?.invalidateOptionsMenu()
    }

    // endregion

    override fun waypointUpdated(place: PageBundle) {
        // The bar chose another waypoint's place, which replaces the current page in this same
        // fragment.
        show(place)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_rich_content, menu)
        // Depends on pageBundle when the menu is built, which is why show invalidates the menu.
        menu.findItem(R.id.action_place_menu)?.isVisible = pageBundle?.isPlace == true
        // The update and settings items appear only when the opener asked for them in the
        // arguments.
        menu.findItem(R.id.action_content_update)?.isVisible = getArgumentBoolean(EXTRA_UPDATE_BUTTON, false)
        menu.findItem(R.id.action_settings)?.isVisible = getArgumentBoolean(EXTRA_SETTINGS_BUTTON, false)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a context no item is handled here.
        val ctx = context ?: return false
        return when (item.itemId) {
            R.id.action_place_menu -> {
                // The tap is consumed even when no bundle is loaded yet.
                pageBundle?.let { PlaceMenu(ctx).show(it) }
                true
            }
            R.id.action_content_update -> {
                startActivity(Intent(ctx, UpdaterActivity::class.java))
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(ctx, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
