/*
 * Supplies a ViewPager with fragments that a subclass builds on demand, keeps only the live pages
 * attached, and records the saved instance state of pages that are torn down so they can be
 * rebuilt in the same state. Three lists indexed by position are kept in step: fragments holds
 * each live page or null, and savedStates and tags hold what destroyItem captured. The pager calls
 * startUpdate, then instantiateItem and destroyItem, which queue adds and removes into one shared
 * transaction, then finishUpdate, which commits that transaction at once. saveState and
 * restoreState carry the saved states and the live fragments across the host's own state saving.
 */
package com.beldario.appid413.views;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.Fragment.SavedState;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid413.helper.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class FragmentStatePager extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Pending transaction shared by instantiateItem and destroyItem within one update pass. It is
     * null between passes, created by whichever of them runs first, and cleared after finishUpdate
     * commits it.
     */
    private FragmentTransaction transaction;
    /**
     * Tag each destroyed page was added with, by position. instantiateItem compares it with
     * getItemTag before reusing a saved state, so a page whose tag changed starts fresh.
     */
    private ArrayList<String> tags;
    /**
     * Saved instance state of destroyed pages, by position. It is null where a page was never
     * destroyed or was not attached when it was destroyed.
     */
    private ArrayList<Fragment.SavedState> savedStates;
    /**
     * Live fragment for each position, or null for positions not currently instantiated. The list
     * is padded with nulls as needed.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Page most recently made primary; only this page has its menu visibility and user-visible
     * hint turned on.
     */
    private Fragment currentFragment;


    public FragmentStatePager(FragmentManager fragmentManager) {
        this.transaction = null;
        this.tags = new ArrayList<>();
        this.savedStates = new ArrayList<>();
        this.fragments = new ArrayList<>();
        this.currentFragment = null;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds a new fragment for the position. It is called only when no live fragment is held for
     * that position, so it must return a fresh instance each time.
     */
    public abstract Fragment createItem(int position);

    /**
     * Tag used when the page is added and when its saved state is matched. With the default null,
     * TextUtils.equals treats two nulls as equal, so any saved state recorded for the position is
     * reused.
     */
    public String getItemTag(int position) {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Pages are added into the container by its id, so a container without an id can't host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtils.debug("MyFragmentStatePager", "instantiateItem: "+ position);
        // Returns the live fragment if this position already has one, without touching the
        // transaction.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = createItem(position);
        String tag = getItemTag(position);
        // Saved state is applied only if the tag recorded at destroy time matches the current tag.
        // For example, if page 3 was destroyed with tag "a" and the tag for position 3 is now "b",
        // the page gets a fresh fragment.
        if (savedStates.size() > position && TextUtils.equals(tag, tags.get(position))) {
            SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }

        // Pads with nulls so that set(position) is in range; for example, a size of 2 and a
        // position of 4 adds three nulls.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // New pages start hidden from the menu and the user; setPrimaryItem turns both on for the
        // current page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        fragments.set(position, fragment);

        // The add is only queued here; the fragment attaches when finishUpdate commits.
        transaction.add(container.getId(), fragment, tag);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        LogUtils.debug("MyFragmentStatePager", "destroyItem: "+ position);

        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // savedStates and tags grow together, so they keep the same length and their indexes stay
        // aligned.
        while (savedStates.size() <= position) {
            savedStates.add(null);
            tags.add(null);
        }
        // Only an attached fragment has state to save; otherwise null is stored, so a later
        // instantiateItem creates a fresh page.
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        tags.set(position, fragment.getTag());
        // Clears the live slot, so instantiateItem for this position builds a new fragment instead
        // of returning the removed one.
        fragments.set(position, null);

        transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes, so repeated calls for the same page do nothing;
        // passing null just clears the flags on the current page.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits synchronously, ignoring state loss, so the queued adds and removes have
            // taken effect when finishUpdate returns. The field is then reset so the next pass
            // starts a new transaction.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page owns a view only if that view is the root view its fragment created.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        LogUtils.debug("MyFragmentStatePager", "saveState");
        Bundle state = null;
        // Saved states and tags are written only after some page has been destroyed. The method
        // returns null if there is no saved state and no attached live fragment.
        if (savedStates.size() > 0) {
            state = new Bundle();
            SavedState[] states = new SavedState[savedStates.size()];
            savedStates.toArray(states);
            state.putStringArrayList("tags", tags);
            state.putParcelableArray("states", states);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" plus the position, for example "f2" for position 2; restoreState
                // parses the number back out after the prefix.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        LogUtils.debug("MyFragmentStatePager", "restoreState");
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] states = bundle.getParcelableArray("states");
            // Replaces the tag list wholesale. It pairs with the states array written in the same
            // saveState call; a state saved before any page was destroyed has neither.
            tags = bundle.containsKey("tags") ? bundle.getStringArrayList("tags") : new ArrayList<String>();
            // Both lists are rebuilt from the bundle, dropping whatever this adapter held before.
            savedStates.clear();
            fragments.clear();
            if (states != null) {
                for (int i = 0; i < states.length; i++) {
                    savedStates.add((SavedState) states[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only the fragment keys written by saveState start with "f"; the "tags" and
                // "states" keys do not.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        // Pads up to the index so each restored fragment lands at its original
                        // position. Positions with no fragment stay null and are built again on
                        // demand.
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored pages start with their menu hidden until setPrimaryItem picks
                        // the current one.
                        fragment.setMenuVisibility(false);
                        fragments.set(index, fragment);
                    } else {
                        Log.w("MyFragmentStatePager", "Bad fragment at key "+ key);
                    }
                }
            }
        }
    }
}
