/*
 * Hosts the player preference screen, built from the player_preferences XML, inside the layout's
 * settings frame, and closes with RESULT_OK when the action-bar up button is pressed.
 */
package jp.co.ixnerex.cencplayerlib.player;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.gigaadvance.mrdp.R;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_settings_activity);

        // replace rather than add, so a re-created activity ends up with one settings fragment in
        // the frame, not a second one stacked on the restored one.
        getFragmentManager().beginTransaction()
                .replace(R.id.dummySettingFrame, new SettingsFragment())
                .commit();

        // The theme must supply an action bar, since getSupportActionBar returns null otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A framework PreferenceFragment, which is why it goes through getFragmentManager rather than
     * the support fragment manager.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.player_preferences);
        }
    }
}
