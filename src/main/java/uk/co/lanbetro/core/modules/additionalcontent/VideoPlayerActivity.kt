package uk.co.lanbetro.core.modules.additionalcontent

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.webpage.WebPageFragment

/**
 * Plays the video of the extra "URL" in a web page screen.
 */
class VideoPlayerActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = WebPageFragment().apply {
        arguments = bundleOf(WebPageFragment.ARG_URL to intent.getStringExtra("URL"))
    }
}
