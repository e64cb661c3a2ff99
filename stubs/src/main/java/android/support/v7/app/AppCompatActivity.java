/*
 * Stand-in for the support library's AppCompatActivity (served only as an archive whose themes
 * need Android's resource merger): an Activity with a support action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private final ActionBar supportActionBar = new ActionBar();

    public ActionBar getSupportActionBar() {
        // Always gives an action bar, whatever the theme. AppCompat gives null for a theme without
        // one.
        return supportActionBar;
    }
}
