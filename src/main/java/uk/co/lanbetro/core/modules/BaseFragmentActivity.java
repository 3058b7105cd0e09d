/*
 * Builds a screen around one fragment from createFragment, placed in the content_frame of a shared
 * layout under the tag MAIN_FRAGMENT, and lets the screen hide its action bar.
 */
package uk.co.lanbetro.core.modules;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;

/**
 * An activity that shows one fragment, made by createFragment. The intent's extras become the
 * fragment's arguments, added to any it was made with.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupPersistentAudioButton();

        // Only on first creation: on recreation the fragment manager restores the fragment itself,
        // so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
                // Where a key is in both, the intent extra replaces the value the fragment was
                // made with.
                arguments.putAll(extras);
                fragment.setArguments(arguments);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, "MAIN_FRAGMENT")
                    .commit();
        }
    }

    public void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
