package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own host activities.
 */
public abstract class HostActivity extends AppCompatActivity {
}
