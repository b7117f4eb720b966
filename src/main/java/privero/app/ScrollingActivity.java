package privero.app;

import android.os.Bundle;

import appcompat.ActionBar;
import appcompat.AppCompatHost;

/**
 * Scrolling screen whose action bar gets the text "Open Source, Licenses".
 */
public class ScrollingActivity extends AppCompatHost {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.v("Open Source, Licenses");
        supportActionBar.q(true);
        supportActionBar.r();
        supportActionBar.s();
    }
}
