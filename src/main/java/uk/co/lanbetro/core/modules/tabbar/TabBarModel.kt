package uk.co.lanbetro.core.modules.tabbar

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.soundimage.SoundImageAudioPlayerFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.modules.trails.TrailsListFragment
import uk.co.lanbetro.core.modules.webpage.WebPageFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * The tab bar model is a view into the underlying data.
 *
 * Data is a list of tabs read from the theme JSON, where each of them may show one of several
 * modules.  Not all tabs are always visible.
 */
class TabBarModel(context: Context) {
    private val context: Context = context.applicationContext
    private var tabs: List<TabBarTab> = listOf()


    init {
        update()
    }


    private fun update() {
        // When the theme JSON has no "tabs" entry, there are no tabs.
        tabs = Gson().fromJson<AppJsonTabs>(
            Theme.getInstance().themeJson()
        ).tabs ?: listOf()
    }


    /**
     * Return visible tab descriptions.
     *
     * Tabs without "showif" are always visible.  Otherwise every condition listed in "showif"
     * ("multiple_trails" or "single_trail") must hold for the tab to be visible.
     *
     * @return a list of TabBarTab
     */
    fun visibleTabs(): List<TabBarTab> {
        // Visibility is worked out again on every call. Tabs with "showif" re-read the trail
        // bundles each time.
        return tabs.filter { isTabVisible(it) }
    }


    /**
     * Return the fragment for a tab or null.
     */
    fun fragmentForTab(tab: TabBarTab): Fragment? {
        // An unrecognised module, or a config lacking required keys, gives null.
        return when (tab.module) {
            "tagslist" -> tagsListFragment()
            "map" -> mapFragment()
            "selfie" -> selfieFragment(tab.config)
            "sound_image_audio_player" -> soundImageAudioPlayerFragment(tab.config)
            "trails" -> trailsFragment()
            "trail_info" -> singleTrailInfoFragment()
            "friends" -> friendsFragment()
            "page" -> pageFragment(tab.config)
            "settings" -> settingsFragment()
            "web" -> webViewFragment(tab.config)
            else -> null
        }
    }


    /**
     * Whether the fragment for this tab should be recreated every time the tab is selected
     * rather than reused.  Only the selfie tab is always recreated.
     */
    fun shouldAlwaysRecreate(tab: TabBarTab): Boolean {
        return tab.module == "selfie"
    }


    private fun pageFragment(config: Map<String, String>?): Fragment? {
        if (config == null) {
            return null
        }
        // A "page" tab without an "id" gets no fragment.
        val pageId = config["id"] ?: return null

        val fragment = RichContentFragment()
        val argumentBundle = Bundle()
        argumentBundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId)
        argumentBundle.putBoolean(
            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_UPDATE_BUTTON",
            config["update"] ?: "false" == "true"
        )
        argumentBundle.putBoolean(
            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_SETTINGS_BUTTON",
            config["settings"] ?: "false" == "true"
        )
        fragment.arguments = argumentBundle
        return fragment
    }


    private fun trailsFragment(): Fragment {
        // Cards or the plain list, as the trails links choose.
        return if (Theme.getInstance().getBoolean("modules.trails.use_cards")) TrailCardsFragment() else TrailsListFragment()
    }


    private fun singleTrailInfoFragment(): Fragment {
        // This needs at least one trail bundle. Indexing [0] throws on an empty list. Both
        // branches use the first bundle.
        val trailBundle = LanbeTroBundleManager.getBundles(
            context,
            "Trails",
            null,
            TrailBundle::class.java
        ).toList()
        // "modules.trails.show_info_screen" chooses the info screen; otherwise the map opens on
        // the same bundle.
        if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
            val fragment = TrailInfoFragment()
            val argumentBundle = Bundle()
            argumentBundle.putString(
                TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID,
                trailBundle[0].bundleId
            )
            fragment.arguments = argumentBundle
            return fragment
        }

        val fragment = OnlineMapFragment()
        val argumentBundle = Bundle()
        argumentBundle.putString(
            "ROUTE_BUNDLE_ID_EXTRA",
            trailBundle[0].bundleId
        )
        fragment.arguments = argumentBundle
        return fragment
    }


    private fun settingsFragment(): Fragment {
        return SettingsFragment()
    }


    private fun mapFragment(): Fragment {
        return OnlineMapFragment()
    }


    private fun selfieFragment(config: Map<String, String>?): Fragment {
        val fragment = SouvenirTakePhotoFragment()
        if (config != null) {
            // Without a "page" key the fragment is returned with no arguments at all.
            val frame = config["page"] ?: return fragment
            val argumentBundle = Bundle()
            argumentBundle.putString("FRAME", frame)
            fragment.arguments = argumentBundle
        }
        return fragment
    }


    private fun tagsListFragment(): Fragment {
        return TagsListFragment()
    }


    private fun soundImageAudioPlayerFragment(config: Map<String, String>?): Fragment {
        val fragment = SoundImageAudioPlayerFragment()
        // Arguments are always set here, possibly as an empty bundle when "name" is absent.
        val argumentBundle = Bundle()
        if (config != null) {
            val name = config["name"]
            if (name != null) {
                argumentBundle.putString("SOUND_IMAGE_NAME", name)
            }
        }
        fragment.arguments = argumentBundle
        return fragment
    }


    private fun webViewFragment(config: Map<String, String>?): Fragment? {
        if (config == null) {
            return null
        }
        // Both "url" and "title" are required; missing either gives no fragment.
        val url = config["url"] ?: return null
        val title = config["title"] ?: return null
        val fragment = WebPageFragment()
        val argumentBundle = Bundle()
        argumentBundle.putString("ARG_URL", url)
        argumentBundle.putString("ARG_TITLE", title)
        fragment.arguments = argumentBundle
        return fragment
    }


    private fun friendsFragment(): Fragment {
        return NatureFriendsFragment()
    }


    /**
     * Depending on the value of "showif" return true or false.  Used to determine if a tab
     * should be visible or not.
     *
     * @see visibleTabs
     */
    private fun isTabVisible(tab: TabBarTab): Boolean {
        val showifValue = tab.showif ?: return true
        // Every listed condition must hold, and all() on an empty list is true, so "showif": [] is
        // visible. An unknown condition hides the tab. "multiple_trails" also holds with zero
        // bundles (0 != 1).
        return showifValue.all {
            when (it) {
                "multiple_trails" -> LanbeTroBundleManager.getBundles(
                    context,
                    "Trails",
                    null,
                    TrailBundle::class.java
                ).toList().size != 1
                "single_trail" -> LanbeTroBundleManager.getBundles(
                    context,
                    "Trails",
                    null,
                    TrailBundle::class.java
                ).toList().size == 1
                else -> false
            }
        }
    }

}
