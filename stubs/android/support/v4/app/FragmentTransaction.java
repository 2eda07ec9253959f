// Stand-in for the support library's FragmentTransaction (android.support.v4.app.FragmentTransaction):
// add/remove operations that the FragmentManager runs forwards on commit and backwards on a pop.
// Custom animations are R.anim view animations; the enter ones are played on the added view.
package android.support.v4.app;

import android.os.Bundle;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<Boolean> adds = new ArrayList<>();
    private int enterAnim;
    private int popEnterAnim;
    private boolean committed;
    boolean addToBackStack;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        if (tag != null) {
            fragment.tag = tag;
        }
        fragment.containerId = containerViewId;
        fragments.add(fragment);
        adds.add(true);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        fragments.add(fragment);
        adds.add(false);
        return this;
    }

    /**
     * The name is ignored here, unlike the support library, which records it on the back stack
     * entry so that entry can be popped by name.
     */
    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        return this;
    }

    /**
     * Only the enter and pop-enter animations are stored and exit and popExit are ignored, so
     * leaving views get no animation here, while the support library plays all four.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        enterAnim = enter;
        popEnterAnim = popEnter;
        return this;
    }

    /** Queued on the main looper; throws once the host has saved its state. */
    public int commit() {
        return commit(false);
    }

    public int commitAllowingStateLoss() {
        return commit(true);
    }

    public void commitNowAllowingStateLoss() {
        markCommitted();
        manager.execute(this, false);
    }

    private int commit(boolean allowStateLoss) {
        markCommitted();
        return manager.enqueue(this, allowStateLoss);
    }

    private void markCommitted() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
    }

    void run(boolean pop) {
        for (Fragment f : fragments) {
            if (addToBackStack) {
                f.backStackNesting += pop ? -1 : 1;
            }
        }
        for (int i = 0; i < fragments.size(); i++) {
            int op = pop ? fragments.size() - 1 - i : i;
            if (adds.get(op) != pop) {
                manager.addFragment(fragments.get(op), pop ? popEnterAnim : enterAnim);
            } else {
                manager.removeFragment(fragments.get(op));
            }
        }
        for (int i = 0; i < fragments.size(); i++) {
            manager.settle(fragments.get(pop ? fragments.size() - 1 - i : i));
        }
    }

    Bundle save() {
        String[] who = new String[fragments.size()];
        boolean[] add = new boolean[fragments.size()];
        for (int i = 0; i < who.length; i++) {
            who[i] = fragments.get(i).who;
            add[i] = adds.get(i);
        }
        Bundle out = new Bundle();
        out.putStringArray("who", who);
        out.putBooleanArray("add", add);
        out.putIntArray("anim", new int[]{enterAnim, popEnterAnim});
        return out;
    }

    void restore(Bundle in) {
        String[] who = in.getStringArray("who");
        boolean[] add = in.getBooleanArray("add");
        for (int i = 0; i < who.length; i++) {
            fragments.add(manager.findActive(who[i]));
            adds.add(add[i]);
        }
        enterAnim = in.getIntArray("anim")[0];
        popEnterAnim = in.getIntArray("anim")[1];
        addToBackStack = true;
        committed = true;
    }
}
