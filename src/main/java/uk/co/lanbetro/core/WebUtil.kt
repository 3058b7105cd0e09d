package uk.co.lanbetro.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import uk.co.lanbetro.core.activities.classes.GenericFileLoader
import uk.co.lanbetro.core.cms.HtmlShortcodeGenerator
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.richcontent.HtmlIncluder
import uk.co.lanbetro.core.modules.richcontent.HtmlInjector
import uk.co.lanbetro.core.theme.Theme

/**
 * Various WebView utilities.
 */
object WebUtil {
    /**
     * The trailing slash is needed because file names are appended directly after it.
     */
    private val WEBVIEW_EXTRAS = "webview_extras/"

    /**
     * Add script tags around javascript.
     * @param js Javascript code
     *
     * @return Parameter enclosed in JavaScript tags.
     */
    private fun addScriptTags(js: String): String {
        return "<script type='text/javascript'>\n" + js + "\n</script>\n"
    }

    /**
     * Add style tags around css
     * @param css CSS code
     *
     * @return Parameter enclosed in CSS tags.
     */
    private fun addStyleTags(css: String): String {
        return "<style type='text/css'>\n" + css.replace(
                "url('",
                "url('file:///android_asset/$WEBVIEW_EXTRAS"
        ) + "\n</style>\n"
    }

    /**
     * Load the content of a Bundle into a WebView.
     *
     * @param context       Context for the WebView.
     * @param webView       The WebView to update.
     * @param webViewClient The view client that handles dealing with loading the page from Assets.
     * @param webChromeClient The web chrome client for console errors.
     * @param bundle        The Bundle to load.
     * @return The content loaded into the Webview.
     */
    fun loadPageBundle(context: Context, webView: WebView, webViewClient: WebViewClient?, webChromeClient: WebChromeClient?, bundle: PageBundle): String? {
        // With no previous content, the page is always loaded.
        return loadPageBundle(context, webView, webViewClient, webChromeClient, bundle, null)
    }

    /**
     * Configure a webview.
     */
    private fun configureWebView(webView: WebView, webViewClient: WebViewClient?, webChromeClient: WebChromeClient?) {
        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setSupportZoom(false)
        webSettings.javaScriptEnabled = true
        // Lets page audio start without a tap, which the audioAutoPlay flag depends on.
        webSettings.mediaPlaybackRequiresUserGesture = false
        // A null client leaves the client already set on the view in place.
        webViewClient?.let { webView.webViewClient = it }
        webChromeClient?.let { webView.webChromeClient = it }
    }

    /**
     * Load the content of a Bundle into a WebView.
     *
     * @param context           Context for the WebView.
     * @param webView           The WebView to update.
     * @param webViewClient     The view client that handles dealing with loading the page from Assets.
     * @param webChromeClient   The web chrome client for console errors.
     * @param bundle            The Bundle to load.
     * @param previousContent   The previous content displayed in the WebView. If this matches the
     * processed content of the bundle,
     * the content won't be reloaded.
     * @return The content loaded into the Webview, or null if the index.html file couldn't be loaded.
     */
    fun loadPageBundle(context: Context, webView: WebView, webViewClient: WebViewClient?, webChromeClient: WebChromeClient?, bundle: PageBundle, previousContent: String?): String? {
        val includer = HtmlIncluder()

        val filesDir = bundle.pathToBundleContent

        // If the index.html file doesn't load, return early without updating the WebView.
        val content = GenericFileLoader.load(filesDir.absolutePath, "index.html")
        // Covers both a null result and an empty file.
        if (TextUtils.isEmpty(content)) {
            return null
        }

        // The trailing slash makes relative links in index.html resolve inside the bundle
        // directory.
        val baseUrl = "file://${filesDir.absolutePath}/"

        var contentStr = includer.expandIncludes(content, bundle)

        if (contentStr.startsWith("<html><head></head>")) {
            // 19 is the length of "<html><head></head>". Stripping this empty wrapper lets the
            // content start with <body>.
            contentStr = contentStr.substring(19)
        }

        // After this step the content always starts with <body>, so loadHtml adds no second body
        // tag.
        contentStr = if (!contentStr.startsWith("<body>")) {
            "<body>$contentStr</body></html>"
        } else {
            contentStr
        }

        return loadHtml(
                contentStr,
                context,
                webView,
                webViewClient,
                webChromeClient,
                previousContent,
                baseUrl,
                bundle.bundleId,
                bundle.section
        )
    }

    /**
     * Load html into the webview.
     *
     * @param contentHtml                   The HTML to load.
     * @param context                       Context for the WebView.
     * @param webView                       The WebView to update.
     * @param webViewClient                 The view client that handles dealing with loading the page from Assets.
     * @param webChromeClient               The web chrome client for console errors.
     * @param previousContent               The previous content displayed in the WebView. If this matches the processed content of the bundle,
     * the content won't be reloaded.
     * @param baseUrl                       The URL to use as the root of the loaded page.
     * @param bundleId                      Bundle ID for the HTML.
     * @param section                       Section of the app the HTML comes from.
     * @param useAppJsonAndPrefsCssSettings Whether to use the values loaded from the app.json or user
     * preferences files as part of generating the styles.
     * @param additionalIncludes            Any additional css or javascript files to be included with the content.
     * @return The processed HTML.
     */
    fun loadHtml(contentHtml: String, context: Context, webView: WebView, webViewClient: WebViewClient?, webChromeClient: WebChromeClient?, previousContent: String?, baseUrl: String?, bundleId: String?, section: String?, useAppJsonAndPrefsCssSettings: Boolean = true, additionalIncludes: List<String> = emptyList()): String {
        configureWebView(webView, webViewClient, webChromeClient)

        // This runs before the unchanged-content check. In "once" mode, the bundle is marked as
        // played even if the WebView is not reloaded.
        val autoPlay = if (bundleId != null && audioAutoPlayAllowed(context, bundleId)) {
            "var audioAutoPlay = true;"
        } else {
            "var audioAutoPlay = false;"
        }

        val theme = Theme.getInstance()

        val scripts = ArrayList<String>()
        val links = ArrayList<String>()

        // Scripts execute in list order, so swipe and jQuery load before any extra includes and
        // the app scripts.
        scripts.add("swipe/swipe.min.js")
        links.add("swipe/style.css")
        scripts.add("jquery/jquery-1.12.4.min.js")
        // Includes that end in neither .js nor .css are ignored.
        for (include in additionalIncludes) {
            if (include.endsWith(".js")) {
                scripts.add(include)
            } else if (include.endsWith(".css")) {
                links.add(include)
            }
        }


        // Added after the extra includes and before the optional module scripts.
        scripts.add("lanbetro/init.js")

        if (theme.getBoolean("modules.page.nxaudioplayer")) {
            scripts.add("lanbetro/nxaudio.js")
        }

        if (theme.has("modules.wordpress")) {
            scripts.add("lanbetro/wordpress.js")
        }


        // These come after any extra stylesheets, so they win on equal-specificity rules. The
        // settings block comes after every link, so user settings win over all of them.
        links.add("base.css")
        links.add("mobile.css")

        // Get Font sizes and Colours from preferences
        val settings = if (useAppJsonAndPrefsCssSettings) {
            getUserSettingsCSS(context, section)
        } else {
            ""
        }

        val scriptTags = scripts
                .map { "<script type='text/javascript' src='file:///android_asset/webview_extras/$it'></script>" }
                .joinToString("\n")
        val linkTags = links
                .map { "<link rel='stylesheet' type='text/css' href='file:///android_asset/webview_extras/$it' />" }
                .joinToString("\n")

        // trimIndent removes the common leading indent of the template lines.
        var content = """
            <html>
            <head>
            <script>$autoPlay</script>
            ${scriptTags}
            ${linkTags}
            $settings
            </head>
            ${if (contentHtml.startsWith("<body>")) "" else "<body>"}
            ${contentHtml}
            ${if (!contentHtml.startsWith("<body>")) "</body>" else ""}
            </html>
            """.trimIndent()

        // Inject code into the content if necessary.
        if (bundleId != null) {
            // For example, bundleId "page7" reads "modules.page.templates.page7.position" and
            // "modules.page.templates.page7.file".
            val namespace = "modules.page.templates.%s".format(bundleId)
            if (theme.has(namespace)) {
                val position = theme.getString("%s.position".format(namespace))
                val file = theme.getString("%s.file".format(namespace))

                content = HtmlInjector.inject(context, file, position, content)
            }
        }

        val generator = HtmlShortcodeGenerator(context)
        // Shortcodes are expanded after injection, so shortcodes inside injected templates are
        // expanded too.
        content = generator.expandShortcodes(content)

        // If the content we are about to display is the same, don't load it into the WebView.
        if (previousContent != null && content == previousContent) {
            // The comparison uses the fully processed HTML. A change in theme or preferences
            // therefore still causes a reload of the same bundle.
            return previousContent
        }

        webView.loadDataWithBaseURL(
                baseUrl ?: "file:///android_asset/$WEBVIEW_EXTRAS",
                content,
                "text/html",
                "UTF-8",
                null
        )

        return content
    }

    /**
     * Check if the audio on the page should automatically play when the page is opened in a WebView.
     * @param context   The context where the page is being shown.
     * @param bundleId  ID for the bundle the page belongs to.
     *
     * @return true if the audio should be set to play automatically (otherwise, false)
     */
    private fun audioAutoPlayAllowed(context: Context, bundleId: String): Boolean {
        val theme = Theme.getInstance()
        if (!theme.has("modules.page.audio_autoplay")) {
            return false
        }

        val allowed = theme.getString("modules.page.audio_autoplay")
        // Any value other than "never", "always" or "once" disables autoplay.
        if (allowed == "never") {
            return false
        } else if (allowed == "always") {
            return true
        } else if (allowed == "once") {
            val key = "audioautoplay_%s".format(bundleId)
            val prefs = context.getSharedPreferences("audioautoplay", Context.MODE_PRIVATE)
            // In "once" mode each bundle autoplays only on its first load. The flag is kept per
            // bundle in the "audioautoplay" preferences and is never cleared here.
            if (prefs.getBoolean(key, false)) {
                // Allowed once or already been autoplayed, don't allow now.
                return false
            } else {
                // apply() updates the in-memory preferences at once, so the next call sees the
                // flag even before it reaches disk.
                prefs.edit().putBoolean(key, true).apply()
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Create CSS from user preferences
     *
     * @param context       Context to use to access preferences.
     * @param sectionId     ID of the section the style is being generated for.
     * @return CSS generated from preferences values.
     */
    private fun getUserSettingsCSS(context: Context?, sectionId: String?): String {
        if (context == null) {
            return ""
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        if (prefs == null) {
            return ""
        }

        val theme = Theme.getInstance()

        // Font size from preferences
        val fontSize = prefs.getString(
                Localiser.stringForIdentifier("pref_font_size"),
                "medium"
        )

        // 1. Body font & colour
        val bodyColour = prefs.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_body_color")
        )
        val bodyFont = theme.getFontName(context, "modules.page.html_body_font")

        // 2. Headings
        val heading1Colour = prefs.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading1_color")
        )
        val heading1Font = theme.getFontName(context, "modules.page.html_heading1_font")
        val heading2Colour = prefs.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading2_color")
        )
        val heading2Font = theme.getFontName(context, "modules.page.html_heading2_font")
        val heading3Colour = prefs.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading3_color")
        )
        val heading3Font = theme.getFontName(context, "modules.page.html_heading3_font")
        val heading4Colour = prefs.getInt(
                Localiser.stringForIdentifier("pref_font_colour"),
                theme.getColor(sectionId, "modules.page.html_heading4_color")
        )
        val heading4Font = theme.getFontName(context, "modules.page.html_heading4_font")

        // 3. Background Colour
        val backgroundColour = prefs.getInt(
                Localiser.stringForIdentifier("pref_background_colour"),
                theme.getColor(sectionId, "modules.page.html_background_color")
        )

        // 4. Slider navigation dots
        val navigationSelectedColour = theme.getColor(sectionId, "general.ui_page_indicator_selected")
        val navigationUnselectedColour = theme.getColor(sectionId, "general.ui_page_indicator_unselected")

        // 5. Image Caption Font
        val captionFont = theme.getFontName(context, "modules.page.html_slider_caption_font")

        // Font size stylesheet value
        val fontSizeValue: Int
        // Small maps to 14, medium to 16 and large to 20. Any other stored value gets 24.
        if (fontSize == Localiser.stringForIdentifier("font_size_small")) {
            fontSizeValue = 14
        } else if (fontSize == Localiser.stringForIdentifier("font_size_medium")) {
            fontSizeValue = 16
        } else if (fontSize == Localiser.stringForIdentifier("font_size_large")) {
            fontSizeValue = 20
        } else {
            fontSizeValue = 24
        }


        val style = HtmlStyle()
        style.addSelector(HtmlStyle.Style("body")
                .setFontSize(fontSizeValue)
                .setBackgroundColor(backgroundColour)
                .setTextColor(bodyColour)
                .setFontFamily(bodyFont)
        )
        style.addSelector(HtmlStyle.Style("h1").setTextColor(heading1Colour).setFontFamily(heading1Font))
        style.addSelector(HtmlStyle.Style("h2").setTextColor(heading2Colour).setFontFamily(heading2Font))
        style.addSelector(HtmlStyle.Style("h3").setTextColor(heading3Colour).setFontFamily(heading3Font))
        style.addSelector(HtmlStyle.Style("h4").setTextColor(heading4Colour).setFontFamily(heading4Font))

        // The collapsible, navigation dot and caption styles use theme values only, with no user
        // preference.
        style.addSelector(HtmlStyle.Style(".collapsible .content").setBackgroundColor(theme.getColor(sectionId, "modules.page.html_collapse_content_background_color")))
        style.addSelector(HtmlStyle.Style("div.collapsible-header")
                .setBackgroundColor(theme.getColor(sectionId, "modules.page.html_collapse_header_background_color"))
                .setTextColor(theme.getColor(sectionId, "modules.page.html_collapse_header_color"))
                .setFontFamily(theme.getString("modules.page.html_collapse_header_font")))

        style.addSelector(HtmlStyle.Style("nav em").setBackgroundColor(navigationUnselectedColour))
        style.addSelector(HtmlStyle.Style("nav em.gallery-nav-paging-on").setBackgroundColor(navigationSelectedColour))
        style.addSelector(HtmlStyle.Style("cite.caption").setFontFamily(captionFont))

        return style.generate(true)
    }
}
