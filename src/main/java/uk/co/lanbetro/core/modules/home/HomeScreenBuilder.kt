/*
 * Supplies home screen content in two ways. buildSample returns fixed content: three groups, each
 * holding the same three banner items. buildFromBundle asks LanbeTroBundleManager for link screen
 * bundles and returns the first one. If there are none, it creates a LinkScreenBundle with the id
 * "linkscreen0" and a null container, and calls setupWithoutLoadingBundle on it before returning
 * it. No state is kept between calls, so the two methods can be called in any order.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.LinkScreenBundle

class HomeScreenBuilder {
    /**
     * Only the first group has a null title; the other two are titled.
     */
    fun buildSample(): Array<HomeScreenGroup> {
        return arrayOf(
                HomeScreenGroup(null,
                        arrayOf(
                                HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
                        )),
                HomeScreenGroup("Second group",
                        arrayOf(
                                HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
                        )),
                HomeScreenGroup("Third group",
                        arrayOf(
                                HomeScreenItem("banner1.png", "Learn about Lions", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner2.png", "More About Penguins", "wt://place/place58d17dfa0036ea0cc3f2d71f"),
                                HomeScreenItem("banner3.png", "Enter competition!", "http://news.bbc.co.uk")
                        ))
        )
    }

    fun buildFromBundle(context: Context): LinkScreenBundle {
        val bundles = LanbeTroBundleManager.getBundles(context, LinkScreenBundle.CONTAINER, LinkScreenBundle.TYPE, LinkScreenBundle::class.java)
        // Any bundles after index 0 are ignored, and an empty result falls through to the fallback
        // bundle.
        return if (bundles.size > 0) bundles[0]
        else LinkScreenBundle(context = context, bundleId = "linkscreen0", container = null).apply { setupWithoutLoadingBundle() }
    }
}
