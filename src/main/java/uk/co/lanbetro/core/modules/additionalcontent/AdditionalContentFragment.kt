/*
 * Screen fragment that reads a bundle id from its arguments, builds the AdditionalContent for it
 * and inflates one row per entry into the content container. Rows for unavailable entries show the
 * shared not-available texts at reduced opacity. Tapping any row logs an analytics event with the
 * entry's type and resource, then hands the entry to AdditionalContentLauncher. The close button
 * finishes the host activity.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class AdditionalContentFragment : BaseFragment() {

    /**
     * Kept so that taps, which happen after layout, can tag the analytics event with it.
     */
    private var bundleId: String? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        val args = arguments ?: return
        // A missing context, missing arguments or a missing bundle id leaves the layout unfilled.
        bundleId = args.getString(EXTRA_BUNDLE_ID) ?: return

        val content = AdditionalContent(ctx, bundleId!!)
        // With no entries the method stops here, before the title, the rows or the close button
        // are set up.
        if (content.items.isEmpty()) { return }

        val txtTitle = contentView?.findViewById<View>(R.id.txtTitle) as TextView
        txtTitle.text = content.title

        val container = contentView!!.findViewById<ViewGroup>(R.id.lytContentContainer)
        content.items.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.item_additional_content, container, false)
            val imgIcon = itemView.findViewById<ImageView>(R.id.imgItemIcon)
            val txtItemTitle = itemView.findViewById<TextView>(R.id.txtTitle)
            val txtSubtitle = itemView.findViewById<TextView>(R.id.txtSubtitle)

            // The icon is looked up by drawable name at runtime, and that name comes from the
            // entry's type.
            imgIcon.setImageResource(ctx.resources.getIdentifier(item.iconName(), "drawable", ctx.packageName))
            txtItemTitle.text = if (item.isAvailable) item.title else content.arNotAvailableTitle
            txtSubtitle.text = if (item.isAvailable) item.subtitle else content.arNotAvailableSubtitle

            // Unavailable rows still get the listener, so a tap on them is logged and launched
            // like any other.
            itemView.setOnClickListener { itemTapped(item) }
            if (!item.isAvailable) { itemView.alpha = 0.4f }
            container.addView(itemView)
        }

        contentView.findViewById<View>(R.id.btnClose).setOnClickListener { activity?.finish() }
    }

    private fun itemTapped(item: AdditionalContentItem) {
        bundleId?.let {
            AnalyticsManager.event(
                AnalyticsEvent(
                    "AdditionalContentViewed",
                    it,
                    mapOf("type" to item.type.toString(), "resource" to item.resource)
                )
            )
        }
        // The analytics event is sent before this check, so it is recorded even when the fragment
        // is detached and nothing launches.
        val ctx = context ?: return
        AdditionalContentLauncher(ctx).launch(item)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_additional_content
    }

    companion object {
        const val EXTRA_BUNDLE_ID = "BUNDLE_ID"
    }
}
