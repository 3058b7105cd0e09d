/*
 * Decides what happens when links are tapped or resources are loaded inside a rich-content
 * WebView. shouldOverrideUrlLoading first offers each URL to PageURLActionHandler. Only if that
 * declines does it choose, by scheme or file extension, between the audio player handler, external
 * video or audio apps, the in-app image viewer, PDF viewing, the browser, the dialler, in-app
 * links and email. Resource requests go through a WebRequestHandler before the default WebView
 * behaviour, and onPageFinished refreshes favourite state. pageBundle is assigned from outside and
 * read by all three paths, so it should be set before a page loads.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import uk.co.lanbetro.core.audio.AudioPageHandler
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl
import uk.co.lanbetro.core.utils.UrlHandlerListener

/**
 * activity may be null: the audio and image handlers then receive null, and handleAppLink does
 * nothing.
 */
class RichContentWebViewClient(private val context: Context,
                               private var activity: Activity?,
                               private val audioPageHandler: AudioPageHandler,
                               private val listener: RichContentControllerListener?) : WebViewClient() {
    private val requestHandler = WebRequestHandler()
    var pageBundle: PageBundle? = null

    private fun supportAudioFormat(url: String): Boolean {
        // Matching is case-sensitive and runs against the whole URL, so "song.mp3" matches but
        // "song.MP3" or "song.mp3?t=1" do not.
        return listOf(".m4a", ".aac", ".mp3", ".flac", ".ogg", ".wav").any(url::endsWith)
    }

    private fun supportVideoFormat(url: String): Boolean {
        return listOf(".mp4", ".3gp").any(url::endsWith)
    }

    private fun supportedInternalImage(url: String): Boolean {
        // The storage directory must be non-null here, or the !! throws.
        val dir = StorageManager.getDir(context)!!
        if (!url.startsWith("file://" + dir.absolutePath)) return false
        // Only all-lower or all-upper extensions match, so a name ending ".Png" is not treated as
        // an image.
        return listOf(".jpg", ".png", ".JPG", ".PNG", ".JPEG", ".jpeg", ".svg", ".SVG").any(url::endsWith)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
        val url = uri.toString()

        if(view == null) {
            return super.shouldOverrideUrlLoading(null, request)
        }

        if (!PageURLActionHandler.handle(view, url, this.pageBundle)) {
            if (uri.scheme == "wt-audioplayer") {
                audioPageHandler.handle(url, activity)
            }
            else if (supportVideoFormat(url)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "video/*")
                    context.startActivity(intent)
                    return true
                } catch (ignore: Exception) {
                    return false
                }
            }
            else if (supportAudioFormat(url)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "audio/*")
                    context.startActivity(intent)
                    return true
                } catch (ignore: Exception) {
                    return false
                }
            }
            else if (supportedInternalImage(url)) {
                return requestHandler.viewImage(activity, url)
            }
            else if (url.endsWith(".pdf")) {
                viewPdf(url)
            } else if ((uri.scheme?.startsWith("http") == true || url.startsWith("www"))) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
            } else if (uri.scheme == "tel") {
                handlePhoneLink(url)
            } else if (uri.scheme == "wt") {
                handleAppLink(url)
            } else if (uri.scheme == "mailto") {
                handleMailLink(url)
            } else {
                // Unrecognised schemes are left for the WebView to load.
                return false
            }
        }
        // Reached for every handled branch that does not return its own result, including the
        // audio player, PDF, browser, tel, wt and mailto links, whatever their outcome.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val bundle = this.pageBundle ?: return
        // Favourite state is refreshed only when a bundle is set and the favourites module is
        // enabled.
        if (view != null && Theme.getInstance().getBoolean("modules.favourites.enabled")) {
            PageURLActionHandler.updateFavouriteStatus(view, bundle)
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request == null) {
            return super.shouldInterceptRequest(view, request as WebResourceRequest?)
        }

        // A null result from requestHandler means it does not serve this request, so the default
        // response is used.
        return requestHandler.shouldInterceptRequest(request) ?: return super.shouldInterceptRequest(view, request)
    }

    private fun viewPdf(url: String) {
        // Remote PDFs are handed straight to a viewer with no availability check.
        val intent = if (url.startsWith("http")) {
            val newIntent = Intent(Intent.ACTION_VIEW)
            newIntent.data = Uri.parse(url)
            newIntent
        } else {
            // Local PDFs need a listener; without one, the tap does nothing.
            val currentListener = this.listener ?: return
            if (!currentListener.isResourceAvailable(url)) {
                currentListener.resourceUnavailable("PDF")
                return
            }
            val uri = URI.create(url)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val file = File(uri.normalize())
                val contentUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                val newIntent = Intent(Intent.ACTION_VIEW)
                newIntent.data = contentUri
                newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                newIntent
            } else {
                val target = Intent(Intent.ACTION_VIEW)
                target.setDataAndType(Uri.fromFile(File(uri.path)), "application/pdf")
                Intent.createChooser(target, "View PDF")
            }
        }

        try {
            context.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            // Shown when no installed app can handle the intent.
            AlertDialog.Builder(context).setTitle("View PDF").setMessage("This document is a PDF and you don't appear to have a PDF viewing app installed. You can find PDF viewers from Google Play.").setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null).show()
        }
    }

    private fun handlePhoneLink(url: String) {
        // ACTION_DIAL opens the dialler with the number filled in; it does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    private fun handleAppLink(url: String) {
        val currentActivity: Activity? = this.activity
        if (currentActivity == null) {
            return
        }

        // The callback returns true only when the link names a page and reuse applies, which loads
        // that page into this view through the listener. Otherwise handleUrl is left to act on the
        // intent itself.
        handleUrl(currentActivity, true, url,  object : UrlHandlerListener {
            override fun handleUrlOpenIntent(intent: Intent): Boolean {
                val bundleId: String? = intent.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID")
                // With ignore_reuse_view only a "forcereuseview" link is loaded in place.
                val reuseFragment: Boolean = if(Theme.getInstance().getBoolean("modules.page.ignore_reuse_view")) {
                    URI.create(url).query == "forcereuseview"
                } else {
                    intent.getBooleanExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT", false)
                }

                if (bundleId != null && reuseFragment) {
                    this@RichContentWebViewClient.listener?.loadPageBundleId(bundleId)
                    return true
                }
                return false
            }
        }, this.pageBundle?.bundleId, null)

        if(url.startsWith("wt://action-")) {
            this.listener?.updateForWebContent(false)
        }
    }

    private fun handleMailLink(url: String) {
        val mail = MailTo.parse(url)
        val intent = Intent(Intent.ACTION_SEND)
        // The single "to" and "cc" values are each wrapped in a one-element array, because the
        // email extras expect arrays.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail.to))
        intent.putExtra(Intent.EXTRA_TEXT, mail.body)
        intent.putExtra(Intent.EXTRA_SUBJECT, mail.subject)
        intent.putExtra(Intent.EXTRA_CC, arrayOf(mail.cc))
        // The message/rfc822 type limits the share targets to apps that handle email.
        intent.type = "message/rfc822"
        context.startActivity(intent)
    }
}
