package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import feed.reader.app.R;

/**
 * Sets the subclass's layout as content and its R.id.toolbar, when present, as the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    /**
     * Layout resource set as the content view in onCreate
     */
    protected abstract int getLayoutResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }
}
