package uk.co.lanbetro.core.modules.updater

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the content update screen. The intent extras (SKIP_UPDATE_CHECK) become the fragment's
 * arguments.
 */
class MagnusUpdaterActivity : BaseFragmentActivity() {
    public override fun createFragment(): Fragment {
        return MagnusUpdaterFragment().apply { arguments = intent.extras }
    }
}
