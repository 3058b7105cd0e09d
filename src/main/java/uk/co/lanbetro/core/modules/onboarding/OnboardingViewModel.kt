/*
 * Builds the ordered list of onboarding pages from theme keys and steps through it one page at a
 * time. The constructor reads the screen prefixes, turns each into a page, drops permission pages
 * that are not needed, stores the count and moves to the first page. Callers then call nextPage
 * and read currentPage, which becomes null once past the last page.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.bluetooth.BluetoothAdapter
import java.net.URL
import uk.co.lanbetro.core.theme.Theme

class OnboardingViewModel(
    private val needsLocationPermission: Boolean,
    private val needsStoragePermission: Boolean
) {

    private val theme = Theme.getInstance()
    /**
     * Assigned in setupPages, which init calls before any other member can read it.
     */
    private lateinit var pages: List<OnboardingPage>

    var currentPageIndex: Int = -1
    var isProgressViewVisible: Boolean = false
    var currentPage: OnboardingPage? = null
    var totalPagesCount: Int = 0

    init {
        setupPages()
    }

    private fun setupPages() {
        val prefixes = theme.getList("modules.onboarding.screens", String::class.java)
        // A prefix without a title, body or button gives null and is skipped, so the order follows
        // the theme list.
        pages = prefixes.mapNotNull { page(it) }
        if (!needsLocationPermission) {
            pages = pages.filter { page ->
                page.type != OnboardingPageType.Location
            }
        }
        if (!needsStoragePermission) {
            pages = pages.filter { page ->
                page.type != OnboardingPageType.Storage
            }
        }
        // Counted after filtering, so permission pages that are not needed are never counted.
        totalPagesCount = pages.count()
        // Moves the index from -1 to 0; if the list is empty, currentPage stays null.
        nextPage()
    }

    private fun page(prefix: String): OnboardingPage? {
        val title = themeString(prefix, "title") ?: return null
        val body = themeString(prefix, "body") ?: return null
        val button = themeString(prefix, "button") ?: return null
        val altBody = themeString(prefix, "body_alt")
        val icon = themeString(prefix, "icon")
        val infoButton = themeString(prefix, "info_button")
        val infoNotes = themeString(prefix, "info_notes")
        val infoUrl = themeString(prefix, "info_url")?.let { URL(it) }
        val showLogo = theme.getBoolean("modules.onboarding.${prefix}_show_logo")
        // Only the exact prefixes "location" and "storage" become permission pages; any other,
        // such as "bluetooth", is Info.
        val type = when (prefix) {
            "location" -> OnboardingPageType.Location
            "storage" -> OnboardingPageType.Storage
            else -> OnboardingPageType.Info
        }
        return OnboardingPage(type, prefix, title, body, altBody, button, showLogo, infoButton, icon, infoUrl, infoNotes)
    }

    private fun themeString(prefix: String, suffix: String): String? {
        // For example, prefix "location" and suffix "title" give
        // "modules.onboarding.location_title".
        val key = "modules.onboarding.${prefix}_${suffix}"
        return if (theme.has(key)) theme.getString(key) else null
    }

    val isFinished: Boolean
        get() = currentPageIndex + 1 >= pages.size

    fun nextPage() {
        currentPageIndex += 1
        if (currentPageIndex >= pages.size) {
            currentPage = null
            return
        }
        val page = pages[currentPageIndex]
        // The flag is set on the shared page object and is never reset to false here.
        if (page.prefix == "bluetooth" && isBluetoothOff) {
            page.useAltBody = true
        }
        // The progress view is hidden only on the first page.
        isProgressViewVisible = currentPageIndex > 0
        currentPage = page
    }

    // A device without a Bluetooth adapter counts as switched off
    private val isBluetoothOff: Boolean
        get() {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            return adapter == null || adapter.state == BluetoothAdapter.STATE_OFF
        }
}
