// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager): runs
// transactions against the host activity's views, keeps a back stack, moves fragments through the
// host's lifecycle and saves them with the host's state.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.UUID;

public class FragmentManager {
    /**
     * Four states only: the library's manager also passes fragments through ACTIVITY_CREATED and
     * STARTED, calling onActivityCreated and onStart on the way up and onStop on the way down.
     */
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int RESUMED = 3;

    private static final String VIEW_STATE = "android:view_state";

    private final FragmentActivity activity;
    private final ArrayList<Fragment> active = new ArrayList<>();
    private final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<FragmentTransaction> backStack = new ArrayList<>();
    /** Queued transactions; null stands for a popBackStack. */
    private final ArrayList<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable execPending = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };
    private int state = INITIALIZING;
    private boolean stateSaved;
    private boolean destroyed;
    private boolean executing;
    private int nextIndex;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        for (Fragment f : active) {
            if (tag != null && tag.equals(f.tag)) {
                return f;
            }
        }
        return null;
    }

    public void popBackStack() {
        enqueue(null, false);
    }

    /**
     * Saves any fragment it is handed; the library throws IllegalStateException when the fragment
     * is not currently in this manager.
     */
    public Fragment.SavedState saveFragmentInstanceState(Fragment fragment) {
        return fragment.state > INITIALIZING ? new Fragment.SavedState(saveFragmentState(fragment)) : null;
    }

    /**
     * Writes the fragment's who without a check; the library throws IllegalStateException for a
     * fragment not in this manager.
     */
    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        bundle.putString(key, fragment.who);
    }

    /**
     * A key that is missing or names no active fragment gives null here; the library throws
     * IllegalStateException when the key is present but its fragment no longer exists.
     */
    public Fragment getFragment(Bundle bundle, String key) {
        return findActive(bundle.getString(key));
    }

    int enqueue(FragmentTransaction transaction, boolean allowStateLoss) {
        if (!allowStateLoss && stateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        if (destroyed) {
            if (allowStateLoss) {
                return -1;
            }
            throw new IllegalStateException("Activity has been destroyed");
        }
        synchronized (pending) {
            pending.add(transaction);
            if (pending.size() == 1) {
                handler.post(execPending);
            }
        }
        return transaction != null && transaction.addToBackStack ? nextIndex++ : -1;
    }

    void execPendingActions() {
        while (true) {
            FragmentTransaction next;
            synchronized (pending) {
                handler.removeCallbacks(execPending);
                if (pending.isEmpty()) {
                    return;
                }
                next = pending.remove(0);
            }
            if (next != null) {
                execute(next, false);
            } else if (!backStack.isEmpty()) {
                execute(backStack.remove(backStack.size() - 1), true);
            }
        }
    }

    /**
     * Pops even after onSaveInstanceState; the library's popBackStackImmediate first checks for
     * state loss and throws IllegalStateException in that case.
     */
    boolean popBackStackImmediate() {
        execPendingActions();
        if (backStack.isEmpty()) {
            return false;
        }
        execute(backStack.remove(backStack.size() - 1), true);
        return true;
    }

    void execute(FragmentTransaction transaction, boolean pop) {
        if (executing) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
        executing = true;
        try {
            transaction.run(pop);
        } finally {
            executing = false;
        }
        if (!pop && transaction.addToBackStack) {
            backStack.add(transaction);
        }
    }

    void addFragment(Fragment fragment, int anim) {
        if (added.contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        if (!active.contains(fragment)) {
            fragment.who = UUID.randomUUID().toString();
            active.add(fragment);
        }
        added.add(fragment);
        fragment.added = true;
        fragment.nextAnim = anim;
    }

    void removeFragment(Fragment fragment) {
        added.remove(fragment);
        fragment.added = false;
    }

    /**
     * Brings a fragment to the state its place allows: the host's while added, CREATED while a
     * back-stack entry holds it, destroyed otherwise.
     */
    void settle(Fragment f) {
        moveToState(f, f.added ? state : Math.min(state, f.backStackNesting > 0 ? CREATED : INITIALIZING));
    }

    void dispatch(int newState) {
        state = newState;
        if (newState == INITIALIZING) {
            destroyed = true;
            synchronized (pending) {
                pending.clear();
                handler.removeCallbacks(execPending);
            }
        } else if (newState >= VIEW_CREATED) {
            stateSaved = false;
        }
        for (Fragment f : new ArrayList<>(active)) {
            settle(f);
        }
    }

    private void moveToState(Fragment f, int target) {
        if (f.state < CREATED && target >= CREATED) {
            f.host = activity;
            f.onAttach(activity);
            f.onCreate(f.savedState);
            f.state = CREATED;
        }
        if (f.state < VIEW_CREATED && target >= VIEW_CREATED) {
            ViewGroup container = null;
            if (f.containerId != 0) {
                container = activity.findViewById(f.containerId);
                if (container == null && !f.restored) {
                    throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.containerId)
                            + " for fragment " + f);
                }
            }
            f.view = f.onCreateView(activity.getLayoutInflater(), container, f.savedState);
            if (f.view != null) {
                if (container != null) {
                    container.addView(f.view);
                }
                if (f.nextAnim != 0) {
                    f.view.startAnimation(AnimationUtils.loadAnimation(activity, f.nextAnim));
                }
                f.onViewCreated(f.view, f.savedState);
                SparseArray<Parcelable> views = f.savedState != null
                        ? f.savedState.getSparseParcelableArray(VIEW_STATE) : f.viewState;
                if (views != null) {
                    f.view.restoreHierarchyState(views);
                }
            }
            f.onViewStateRestored(f.savedState);
            f.savedState = null;
            f.viewState = null;
            f.nextAnim = 0;
            f.state = VIEW_CREATED;
        }
        if (f.state < RESUMED && target >= RESUMED) {
            f.onResume();
            f.state = RESUMED;
        }
        // Leaving RESUMED calls nothing; the library calls the fragment's onPause at this step.
        if (f.state > target && f.state == RESUMED) {
            f.state = VIEW_CREATED;
        }
        // The view is detached without an onDestroyView call, which the library makes at this
        // step.
        if (f.state > target && f.state == VIEW_CREATED) {
            if (f.view != null) {
                f.viewState = new SparseArray<>();
                f.view.saveHierarchyState(f.viewState);
                if (f.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) f.view.getParent()).removeView(f.view);
                }
                f.view = null;
            }
            f.state = CREATED;
        }
        // Only onDestroy is called; the library follows it with onDetach.
        if (f.state > target) {
            f.onDestroy();
            f.host = null;
            f.viewState = null;
            f.restored = false;
            f.state = INITIALIZING;
            active.remove(f);
        }
    }

    private Bundle saveFragmentState(Fragment f) {
        Bundle out = new Bundle();
        f.onSaveInstanceState(out);
        if (f.view != null) {
            SparseArray<Parcelable> views = new SparseArray<>();
            f.view.saveHierarchyState(views);
            out.putSparseParcelableArray(VIEW_STATE, views);
        } else if (f.viewState != null) {
            out.putSparseParcelableArray(VIEW_STATE, f.viewState);
        }
        return out;
    }

    Fragment findActive(String who) {
        for (Fragment f : active) {
            if (f.who.equals(who)) {
                return f;
            }
        }
        return null;
    }

    /** Runs what is queued, then records the active fragments and the back stack; null without fragments. */
    Bundle saveAllState() {
        execPendingActions();
        stateSaved = true;
        if (active.isEmpty()) {
            return null;
        }
        ArrayList<Bundle> fragments = new ArrayList<>();
        for (Fragment f : active) {
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putString("who", f.who);
            b.putString("tag", f.tag);
            b.putInt("container", f.containerId);
            b.putInt("nesting", f.backStackNesting);
            b.putBundle("arguments", f.getArguments());
            b.putBundle("state", f.state > INITIALIZING ? saveFragmentState(f) : f.savedState);
            fragments.add(b);
        }
        ArrayList<String> addedWho = new ArrayList<>();
        for (Fragment f : added) {
            addedWho.add(f.who);
        }
        ArrayList<Bundle> records = new ArrayList<>();
        for (FragmentTransaction t : backStack) {
            records.add(t.save());
        }
        Bundle out = new Bundle();
        out.putParcelableArrayList("active", fragments);
        out.putStringArrayList("added", addedWho);
        out.putParcelableArrayList("back_stack", records);
        return out;
    }

    void restoreAllState(Bundle in) {
        if (in == null) {
            return;
        }
        in.setClassLoader(activity.getClassLoader());
        ArrayList<Bundle> fragments = in.getParcelableArrayList("active");
        for (Bundle b : fragments) {
            b.setClassLoader(activity.getClassLoader());
            String name = b.getString("class");
            Fragment f;
            try {
                f = (Fragment) activity.getClassLoader().loadClass(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to instantiate fragment " + name, e);
            }
            f.who = b.getString("who");
            f.tag = b.getString("tag");
            f.containerId = b.getInt("container");
            f.backStackNesting = b.getInt("nesting");
            f.setArguments(b.getBundle("arguments"));
            f.savedState = b.getBundle("state");
            f.restored = true;
            active.add(f);
        }
        for (String who : in.getStringArrayList("added")) {
            Fragment f = findActive(who);
            f.added = true;
            added.add(f);
        }
        ArrayList<Bundle> records = in.getParcelableArrayList("back_stack");
        for (Bundle r : records) {
            FragmentTransaction t = new FragmentTransaction(this);
            t.restore(r);
            backStack.add(t);
        }
    }
}
