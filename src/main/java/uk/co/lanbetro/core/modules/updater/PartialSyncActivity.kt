package uk.co.lanbetro.core.modules.updater

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the section picker. The fragment reads FIRST_TIME, NUM_ONBOARDING_PAGES and
 * PRESELECT_SECTION from this activity's intent; they are also handed over as its arguments.
 */
class PartialSyncActivity : BaseFragmentActivity() {
    public override fun createFragment(): Fragment {
        return PartialSyncFragment().apply { arguments = intent.extras }
    }
}
