/*
 * Routes each link a page WebView tries to open to the right handler. Video and audio files go to
 * a viewer Intent, http or www URLs go to a browser, wt: URLs go to the shared handleUrl utility
 * with relatedBundleId, and mailto: links go to a mail Intent. Both shouldOverrideUrlLoading
 * overloads call the same private handleUrl, where true stops the WebView loading the URL itself.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import uk.co.lanbetro.core.utils.handleUrl

/**
 * WebViewClient that handles URL interception for rich content pages.
 * Handles media files, external URLs, mailto: links and wt: scheme navigation.
 */
class PageWebViewClient(
    context: Context,
    private val activity: Activity,
    private val webView: WebView
) : WebViewClient() {

    /**
     * Links are opened from the activity the page belongs to.
     */
    private val context: Context = activity

    /**
     * Public and never set in this class; it is passed unchanged to the wt: handler and is null by
     * default.
     */
    var relatedBundleId: String? = null

    private fun supportAudioFormat(url: String): Boolean {
        val formats = listOf("m4a", "aac", "mp3", "flac", "ogg", "wav")
        // Matching is a case-sensitive suffix test, so 'song.mp3' matches but 'SONG.MP3' and
        // 'song.mp3?x=1' do not.
        return formats.any { url.endsWith(".$it") }
    }

    private fun supportVideoFormat(url: String): Boolean {
        val formats = listOf("mp4", "3gp")
        return formats.any { url.endsWith(".$it") }
    }

    private fun showMedia(url: String, mimeType: String): Boolean {
        // Any failure to start the viewer, such as no app for the type, is caught and reported as
        // false so handleUrl can try its remaining routes.
        return try {
            val i = Intent(Intent.ACTION_VIEW)
            i.setDataAndType(Uri.parse(url), mimeType)
            context.startActivity(i)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun showUrlInBrowser(url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(i)
    }

    private fun showMailClient(url: String) {
        val mailTo = MailTo.parse(url)
        val i = Intent(Intent.ACTION_SEND)
        // Recipient and CC are each wrapped in a one-element array because these extras take
        // string arrays.
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        i.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        i.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
        i.type = "message/rfc822"
        context.startActivity(i)
    }

    private fun handleUrl(url: String): Boolean {
        if (supportVideoFormat(url)) {
            if (showMedia(url, "video/*")) {
                return true
            }
        }

        if (supportAudioFormat(url)) {
            if (showMedia(url, "audio/*")) {
                return true
            }
        }

        // Video is tried before audio, and a media URL whose viewer fails to start still falls
        // through here, so an http URL ending in .mp4 then opens in the browser.
        if (url.startsWith("http") || url.startsWith("www")) {
            showUrlInBrowser(url)
            return true
        } else if (url.startsWith("wt:")) {
            // This six-argument call resolves to the imported utility, not to the one-argument
            // member.
            handleUrl(activity, false, url, null, relatedBundleId, webView)
            return true
        } else if (url.startsWith("mailto:")) {
            showMailClient(url)
            return true
        }

        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        url ?: return false
        return handleUrl(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        return handleUrl(url)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }
}
