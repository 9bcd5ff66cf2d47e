/*
 * Settings screen that shows the app's preference list inside this activity's layout, with an up
 * arrow that closes the screen.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import feed.reader.app.R;
import feed.reader.app.utils.AppUtils;

/**
 * Settings screen over the preference keys PrefUtils reads, defined in res/xml/preferences.xml.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        // This layout must contain the settings_container view that onCreate puts the fragment
        // into.
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set theme before the UI is created
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // the fragment manager restores the fragment on recreation
        if (savedInstanceState == null) {
            // This uses the framework fragment manager, not the support one, because
            // PreferenceFragment is a framework fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back and finishes this screen, returning to whatever opened
            // it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference widgets read and write their own stored values, so no save step is
            // needed here.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
