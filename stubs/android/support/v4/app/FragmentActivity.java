// Stand-in for the support library's FragmentActivity (android.support.v4.app.FragmentActivity): an
// Activity whose support FragmentManager follows its lifecycle and whose back press pops that
// manager's back stack before finishing.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    private static final String FRAGMENTS = "android:support:fragments";

    private final FragmentManager fragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragments.restoreAllState(savedInstanceState.getBundle(FRAGMENTS));
        }
        fragments.dispatch(FragmentManager.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatch(FragmentManager.VIEW_CREATED);
        fragments.execPendingActions();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatch(FragmentManager.RESUMED);
        fragments.execPendingActions();
    }

    /**
     * Pausing only drops fragments back to VIEW_CREATED, and onStop is not overridden; the
     * library's FragmentActivity also moves its fragments to a stopped state and calls their
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatch(FragmentManager.VIEW_CREATED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = fragments.saveAllState();
        if (state != null) {
            outState.putBundle(FRAGMENTS, state);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatch(FragmentManager.INITIALIZING);
    }

    @Override
    public void onBackPressed() {
        if (!fragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
