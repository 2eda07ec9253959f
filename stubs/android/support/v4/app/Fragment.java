// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): a plain class, not
// android.app.Fragment, whose lifecycle the host's support FragmentManager drives.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Has no onStart, onPause, onStop, onDestroyView or onDetach; the library's Fragment has these
 * callbacks and its manager calls them, so nothing here runs at those steps.
 */
public class Fragment {
    FragmentActivity host;
    int state = FragmentManager.INITIALIZING;
    String who;
    String tag;
    int containerId;
    boolean added;
    int backStackNesting;
    int nextAnim;
    boolean restored;
    Bundle savedState;
    SparseArray<Parcelable> viewState;
    View view;
    private Bundle arguments;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        return requireHost().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Intent intent) {
        requireHost().startActivity(intent);
    }

    public final boolean isAdded() {
        return host != null && added;
    }

    public final String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public void setInitialSavedState(SavedState state) {
        savedState = state != null ? state.state : null;
    }

    /** Fragments here add no menu items, so menu visibility and the visible hint change nothing. */
    public void setMenuVisibility(boolean menuVisible) {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    private FragmentActivity requireHost() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return host;
    }

    /** State saved by FragmentManager.saveFragmentInstanceState, handed back through setInitialSavedState. */
    public static class SavedState implements Parcelable {
        final Bundle state;

        SavedState(Bundle state) {
            this.state = state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(state);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in.readBundle(SavedState.class.getClassLoader()));
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
