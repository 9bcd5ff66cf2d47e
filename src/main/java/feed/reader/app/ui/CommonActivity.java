package feed.reader.app.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of activities that set their own content view and toolbar, such as EntryDetailActivity,
 * whose layout is chosen at runtime.
 */
public abstract class CommonActivity extends AppCompatActivity {
}
