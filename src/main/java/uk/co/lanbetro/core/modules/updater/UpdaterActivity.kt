package uk.co.lanbetro.core.modules.updater

import android.os.Bundle
import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Runs the content update, started from onboarding (INITIAL_UPDATE) and settings. FORCE_UPDATE
 * (a language change) downloads the content without checking the server's date first.
 */
class UpdaterActivity : BaseFragmentActivity() {
    public override fun createFragment(): Fragment {
        val args = intent.extras ?: Bundle()
        args.putBoolean("SKIP_UPDATE_CHECK", args.getBoolean("FORCE_UPDATE", false))
        return MagnusUpdaterFragment().apply { arguments = args }
    }
}
