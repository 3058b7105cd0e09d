/*
 * Builds the home screen inside a vertical container. setupContentLayout sets the title and stores
 * an inflater, then createViewsIn loads a LinkScreenBundle from HomeScreenBuilder and appends rows
 * in a fixed order: an optional banner, an optional Bluetooth-off message, then each group's
 * header and item buttons. Texts, sizes, margins and fonts come from Theme keys under
 * "modules.home", and dp values pass through dpToPixels. The inflater must be set before any add
 * method runs, because each one inflates its row from it. Item buttons open http links in a
 * FinestWebView and pass other URIs to handleUrl.
 */
package uk.co.lanbetro.core.modules.home

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.thefinestartist.finestwebview.FinestWebView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class HomeScreenFragment : BaseFragment() {

    /**
     * Assigned in setupContentLayout just before createViewsIn, and every add method inflates from
     * it, so calling them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var inflater: LayoutInflater

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // A detached fragment has no activity, so nothing is set up or built.
        val activity = activity ?: return
        activity.setTitle(Theme.getInstance().getString("modules.home.title"))

        inflater = LayoutInflater.from(activity)
        // contentView is forced non-null, and the layout from getContentLayout must contain both
        // ids, or the casts and later calls fail.
        val bannerImage = contentView!!.findViewById<ImageView>(R.id.img_home_banner)
        val container = contentView.findViewById<LinearLayout>(R.id.home_container)

        createViewsIn(bannerImage, container)
    }

    /**
     * Set only in createViewsIn; it stays uninitialised if that method returns early.
     */
    private lateinit var bundle: LinkScreenBundle

    private fun createViewsIn(bannerImage: ImageView, container: LinearLayout) {
        // If the fragment has no context, this returns before the bundle is built and before any
        // row is added.
        val context = context ?: return

        bundle = HomeScreenBuilder().buildFromBundle(context)

        if (Theme.getInstance().getBoolean("modules.home.show_banner")) {
            addBanner(bannerImage)
        } else {
            // GONE rather than INVISIBLE, so the hidden banner takes up no space above the rows.
            bannerImage.visibility = View.GONE
        }

        // The has check leaves the message out when the theme defines none; the Bluetooth state is
        // read only when the key exists.
        if (Theme.getInstance().has("modules.home.bluetooth_off_message") && isBluetoothOff) {
            val message = Theme.getInstance().getString("modules.home.bluetooth_off_message")
            // Tapping the message opens the system Bluetooth settings
            addMessage(message, { view ->
                view.context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }, container)
        }

        // Groups follow bundle order, and a header is added only for a titled group, so untitled
        // groups show their items directly under the previous rows.
        for (group in bundle.groups) {
            if (group.getTitle() != null) {
                addGroupHeader(group, container)
            }

            for (item in group.getItems()) {
                addGroupItem(item, container)
            }
        }
    }

    /**
     * The row is inflated with attachToRoot false, so the LayoutParams set below apply, and it is
     * then appended at the end. A null action leaves the row without a click listener.
     */
    private fun addMessage(
        message: String,
        action: ((View) -> Unit)?,
        container: LinearLayout
    ) {
        val messageContainer =
            inflater.inflate(R.layout.home_message, container, false) as ViewGroup
        val label = messageContainer.findViewById<TextView>(R.id.txt_message)
        label.text = message
        val containerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        containerParams.leftMargin =
            Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
        // The chained assignment gives the left, right and bottom margins the same item_margin
        // value; there is no top margin, so rows are separated only by bottom margins.
        containerParams.rightMargin = containerParams.leftMargin
        containerParams.bottomMargin = containerParams.rightMargin

        messageContainer.layoutParams = containerParams

        if (action != null) {
            messageContainer.setOnClickListener { action(messageContainer) }
        }

        container.addView(messageContainer)
    }

    /**
     * Treats the radio as off when the device has no adapter (getDefaultAdapter returns null) or
     * its state is exactly STATE_OFF; the turning-on and turning-off states count as not off.
     */
    private val isBluetoothOff: Boolean
        get() {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            return adapter == null || adapter.state == BluetoothAdapter.STATE_OFF
        }

    private fun addBanner(imageView: ImageView) {
        imageView.setBackgroundColor(Theme.getInstance().getColor("modules.home.banner_background_color"))
        imageView.setImageResource(
            Theme.getInstance().getDrawableResource(
                context,
                "modules.home.banner_image"
            )
        )
        // CENTER draws the image unscaled in the middle of a full-width view whose height is
        // banner_height.
        imageView.scaleType = ImageView.ScaleType.CENTER
        imageView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Theme.getInstance().dpToPixels(
                context,
                Theme.getInstance().getInt("modules.home.banner_height")
            )
        )
    }

    private fun addGroupItem(
        item: HomeScreenItem,
        container: LinearLayout
    ) {
        // A detached fragment adds no button, because the click handler needs the activity.
        val activity = activity ?: return

        val itemContainer =
            inflater.inflate(R.layout.home_groupitem, container, false) as ViewGroup
        val homeButton = itemContainer.findViewById<ImageButton>(R.id.home_button)
        homeButton.contentDescription = item.description
        // decodeFile returns null for a missing or unreadable file, which leaves the button
        // without an image.
        homeButton.setImageBitmap(BitmapFactory.decodeFile(item.imagePath))
        homeButton.setOnClickListener {
            // A plain prefix test, so https links also take the web view path; any other scheme,
            // or a string without one, goes to handleUrl.
            if (item.uriString.startsWith("http")) {
                FinestWebView.Builder(activity).show(item.uriString)
            } else {
                handleUrl(activity, false, item.uriString, null, null)
            }
        }

        val buttonParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        buttonParams.leftMargin =
            Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.item_margin"))
        buttonParams.rightMargin = buttonParams.leftMargin
        buttonParams.bottomMargin = buttonParams.rightMargin

        itemContainer.layoutParams = buttonParams

        container.addView(itemContainer)
    }

    private fun addGroupHeader(group: HomeScreenGroup, container: LinearLayout) {
        val header =
            inflater.inflate(R.layout.home_groupheader, container, false) as ViewGroup
        val textView = header.findViewById<TextView>(R.id.header)
        textView.text = group.getTitle()
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.home.heading_font"))
        // These params go on the TextView inside the header, not on the header row, so
        // heading_height and the left-only margin size the text area.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_height"))
        )
        params.leftMargin =
            Theme.getInstance().dpToPixels(context, Theme.getInstance().getInt("modules.home.heading_left_margin"))
        textView.layoutParams = params

        container.addView(header)
    }

    /**
     * The layout must provide img_home_banner and home_container for setupContentLayout.
     */
    override fun getContentLayout(): Int =
        R.layout.activity_home

}
