/*
 * Drives a WebView that shows either a page bundle or raw HTML, keeping its timers and audio
 * monitoring in step with the host's pause and resume. Both load methods resume the view first,
 * then pass the previously returned HTML to WebUtil and store what it returns. Before a bundle
 * load, the user's font colour, background colour and font size preferences are compared with the
 * values cached at the last bundle load, and any change discards the stored HTML. Location updates
 * then show or hide location-specific page content through JavaScript.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.preference.PreferenceManager

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.audio.AudioPageHandler
import uk.co.lanbetro.core.audio.AudioServiceBridge
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Manages the WebView and page loading for rich content display.
 * Coordinates multimedia playback and location-based show/hide of content.
 */
class RichContentController(
    val activity: Activity?,
    val webView: WebView,
    val audioServiceBridge: AudioServiceBridge,
    val listener: RichContentControllerListener?
) {
    /**
     * Shared with the web view client, and started or stopped alongside the WebView in onResume
     * and onPause.
     */
    private val audioPageHandler: AudioPageHandler = AudioPageHandler(webView, audioServiceBridge)
    private val webViewClient: RichContentWebViewClient =
        RichContentWebViewClient(webView.context, activity, audioPageHandler, listener)
    private val context: Context = webView.context

    private var pageBundle: PageBundle? = null
    /**
     * Starts true so the first onResume really resumes; the flag makes repeated onResume or
     * onPause calls do nothing.
     */
    private var paused = true

    private var previousHtml: String? = null
    // Cached user theme preferences, used to detect whether they changed since the
    // last page load
    private var foregroundColor: Int? = null
    private var backgroundColor: Int? = null
    private var fontSize: String? = null

    fun onResume() {
        if (paused) {
            webView.resumeTimers()
            webView.onResume()
            audioPageHandler.startMonitoringChanges()

            paused = false
        }
    }

    fun onPause() {
        if (!paused) {
            webView.pauseTimers()
            webView.onPause()
            audioPageHandler.stopMonitoringChanges()

            paused = true
        }
    }

    fun loadPage(pageBundle: PageBundle) {
        onResume()

        this.pageBundle = pageBundle
        webViewClient.pageBundle = pageBundle

        // This check must run before cacheUserThemePrefs, otherwise it would compare the
        // preferences with themselves and never report a change; on the first load the caches are
        // null, so it returns true.
        if (isUserThemePrefsChanged()) {
            previousHtml = null
        }
        cacheUserThemePrefs()

        previousHtml = WebUtil.loadPageBundle(
            context,
            webView,
            webViewClient,
            WebChromeClient(),
            pageBundle,
            previousHtml
        )
    }

    fun loadHTML(html: String, additionalIncludes: List<String> = emptyList()) {
        onResume()

        // Unlike loadPage, this updates neither the bundle nor the theme cache, so previousHtml is
        // passed on without the preference check.
        previousHtml = WebUtil.loadHtml(
            html,
            context,
            webView,
            webViewClient,
            WebChromeClient(),
            previousHtml,
            "file:///android_asset/webview_extras/",
            null,
            null,
            false,
            additionalIncludes
        )
    }

    fun showHideLocationContent(location: Location) {
        val bundle = pageBundle ?: return
        if (!bundle.isPlace) return

        // The boundary counts as inside: with triggerRadius 50, a distance of 50 shows the content
        // and 60 hides it unless the theme flag is set.
        val withinRange = (bundle.getDistanceFrom(location) <= bundle.triggerRadius)
        val alwaysShow = Theme.getInstance().getBoolean("modules.page.always_show_location_specific_content")

        if (withinRange || alwaysShow) {
            webView.evaluateJavascript("showLocationContent()", null)
        } else {
            webView.evaluateJavascript("hideLocationContent()", null)
        }
    }

    private fun cacheUserThemePrefs() {
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val fontColour = sharedPreferences.getInt(context.getString(R.string.pref_font_colour), 0)
        val bgColour =
            sharedPreferences.getInt(context.getString(R.string.pref_background_colour), 0)
        val fontSize =
            sharedPreferences.getString(context.getString(R.string.pref_font_size), "")

        foregroundColor = fontColour
        backgroundColor = bgColour
        this.fontSize = fontSize
    }

    private fun isUserThemePrefsChanged(): Boolean {
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val fontColour = sharedPreferences.getInt(context.getString(R.string.pref_font_colour), 0)
        val bgColour =
            sharedPreferences.getInt(context.getString(R.string.pref_background_colour), 0)
        val fontSize =
            sharedPreferences.getString(context.getString(R.string.pref_font_size), "")

        val fg = foregroundColor
        val bg = backgroundColor
        // Unset preferences read as 0 and the empty string, the same defaults cacheUserThemePrefs
        // uses, so an unset font colour compares equal to a cached 0.
        return (fg == null || fontColour != fg)
                || (bg == null || bgColour != bg)
                || (this.fontSize != fontSize)
    }
}
