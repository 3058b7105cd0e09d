/*
 * Holds the themed text, icon, info link and logo flag for one onboarding screen; useAltBody can
 * change after the page is built.
 */
package uk.co.lanbetro.core.modules.onboarding

import java.net.URL

data class OnboardingPage(
    val type: OnboardingPageType,
    val prefix: String,
    val title: String,
    val body: String,
    val altBody: String?,
    val button: String,
    val showLogo: Boolean,
    val infoButton: String?,
    val iconName: String?,
    val infoURL: URL?,
    val infoNotes: String?,
    var useAltBody: Boolean = false,
)
