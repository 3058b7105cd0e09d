package uk.co.lanbetro.core.modules.staticimagefader

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Two images of the same view, one over the other (e.g. then and now): the slider fades from the
 * first (at the left) to the second (at the right). The images are named by IMAGE1_PATH and
 * IMAGE2_PATH, inside the images of the page BUNDLE_ID when it is given, else as file paths.
 */
class StaticImageFaderFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_static_image_fader

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", contentView)

        val bundle = LanbeTroBundleManager.getBundle(context, getArgumentString(ARG_BUNDLE_ID, null),
            "PageBundles", null, PageBundle::class.java)
        val imageFirst = contentView.findViewById<ImageView>(R.id.img_first)
        val imageSecond = contentView.findViewById<ImageView>(R.id.img_second)
        imageFirst.setImageBitmap(decode(bundle, getArgumentString(ARG_IMAGE1_PATH, null)))
        imageSecond.setImageBitmap(decode(bundle, getArgumentString(ARG_IMAGE2_PATH, null)))

        val slider = contentView.findViewById<SeekBar>(R.id.skb_fader)
        slider.max = 100
        slider.progress = 0
        imageSecond.alpha = 0f
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                imageSecond.alpha = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun decode(bundle: PageBundle?, name: String?) = name?.let {
        BitmapFactory.decodeFile((bundle?.getImagePath(it) ?: File(it)).absolutePath)
    }

    companion object {
        const val ARG_BUNDLE_ID = "BUNDLE_ID"
        const val ARG_IMAGE1_PATH = "IMAGE1_PATH"
        const val ARG_IMAGE2_PATH = "IMAGE2_PATH"
    }
}
