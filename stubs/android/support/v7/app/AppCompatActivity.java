// Stand-in for AppCompat's AppCompatActivity (android.support.v7.app.AppCompatActivity): the support
// action bar is the framework one, so a Toolbar becomes the action bar through Activity.setActionBar
// (the screens that do this use a framework NoActionBar theme).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Never null: without a framework action bar the setters go nowhere. */
    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar(), this);
    }
}
