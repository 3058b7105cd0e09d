package uk.co.lanbetro.core.modules.richcontent

import android.net.Uri
import android.webkit.WebView

import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle

/**
 * Handles wt: scheme action URLs triggered from page content, such as the favourites toggle.
 */
object PageURLActionHandler {

    /**
     * Updates the favourite toggle UI in the WebView to reflect whether the given page is
     * currently in the user's favourites. Returns false when there is no page or no database.
     */
    fun updateFavouriteStatus(webView: WebView, pageBundle: PageBundle?): Boolean {
        if (pageBundle == null) return false

        val db = BundleDatabase.getInstance() ?: return false
        // A page counts as a favourite when any stored favourite has its bundle id.
        // toggleFavourite repeats this check to decide whether to add or remove.
        val isFavourite = db.queryAllFavourites().any { it.id == pageBundle.bundleId }

        val toggleText: String
        val toggleSrc: String
        if (isFavourite) {
            toggleText = Localiser.stringForIdentifier("FavouriteRemove") ?: "Remove"
            toggleSrc = "file:///android_asset/webview_extras/images/favourite_remove.png"
        } else {
            toggleText = Localiser.stringForIdentifier("FavouriteAdd") ?: "Add"
            toggleSrc = "file:///android_asset/webview_extras/images/favourite_add.png"
        }

        // Escape the text so it stays inside the single-quoted JavaScript string
        val escapedText = toggleText.replace("\\", "\\\\").replace("'", "\\'")

        // Calls a function that the page content must define. The callback is null, so any return
        // value is discarded.
        webView.evaluateJavascript("updateFavouriteStatus('$escapedText', '$toggleSrc')", null)

        return true
    }

    /**
     * Handles a URL intercepted by the WebViewClient. Returns true if the URL was a
     * recognised wt: action and should not be loaded as a regular navigation.
     */
    fun handle(webView: WebView, url: String, pageBundle: PageBundle?): Boolean {
        if (pageBundle == null) return false

        val uri = Uri.parse(url)
        // With no page or a non-wt scheme this returns false, so the WebView loads the URL
        // normally.
        if (uri.scheme != "wt") return false

        return when (uri.host) {
            "action-toggle-favourite" -> toggleFavourite(webView, pageBundle)
            else -> false
        }
    }

    private fun toggleFavourite(webView: WebView, pageBundle: PageBundle): Boolean {
        val db = BundleDatabase.getInstance() ?: return false
        val isFavourite = db.queryAllFavourites().any { it.id == pageBundle.bundleId }

        if (isFavourite) {
            db.removeFavourite(pageBundle.bundleId)
        } else {
            db.addFavourite(pageBundle.bundleId)
        }

        // This re-queries the database after the change, so the toggle reflects the stored state
        // rather than assuming the flip succeeded.
        updateFavouriteStatus(webView, pageBundle)

        return true
    }
}
