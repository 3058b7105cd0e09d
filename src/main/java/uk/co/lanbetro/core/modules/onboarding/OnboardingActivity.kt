package uk.co.lanbetro.core.modules.onboarding

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Shows a welcome screen with an introduction to the app. Also asks for location and
 * storage permission and directs the user to the updater.
 */
class OnboardingActivity : BaseFragmentActivity() {
    public override fun createFragment(): Fragment {
        return OnboardingFragment()
    }

    override fun onBackPressed() {
        // Do nothing to prevent back button. Don't want people navigating away from this screen accidentally
    }

    override fun disablePersistentAudioButton(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()

        // Done on every resume, so the toolbar stays hidden after returning from a permission
        // dialog.
        this.hideToolbar()
    }

    /**
     * Returns false so this screen never enables the location manager. Location permission is
     * asked for from a page of the fragment instead.
     */
    public override fun isLocationManagerEnabled(): Boolean {
        return false
    }
}
