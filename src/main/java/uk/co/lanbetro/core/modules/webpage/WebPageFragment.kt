package uk.co.lanbetro.core.modules.webpage

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment

/**
 * Shows a web page inside the app, with the title given; links on the page open in the same view.
 */
class WebPageFragment : BaseFragment() {
    companion object {
        const val ARG_URL = "ARG_URL"
        const val ARG_TITLE = "ARG_TITLE"
    }

    override fun getContentLayout(): Int = R.layout.fragment_web_page

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val view = contentView ?: return
        setTitle(getArgumentString(ARG_TITLE, null))

        val webView = view.findViewById<WebView>(R.id.wv_web_page)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        getArgumentString(ARG_URL, null)?.let { webView.loadUrl(it) }
    }
}
