/*
 * Shows the open-source licenses layout under an action bar that has a subtitle and an up button.
 */
package privero.app;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ScrollingActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        // getSupportActionBar returns null when the theme has no action bar; the calls below need
        // one.
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle("Open Source, Licenses");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
    }
}
