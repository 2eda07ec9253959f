// Stand-in for the design library's BottomSheetBehavior (android.support.design.widget.BottomSheetBehavior):
// keeps a sheet state per CoordinatorLayout child (no layout_behavior needed) and shows the child when
// expanded, or when collapsed with a peek height, and hides it otherwise.
package android.support.design.widget;

import android.view.View;
import android.view.ViewGroup;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private final V view;
    private int state = STATE_COLLAPSED;
    private int peekHeight;

    private BottomSheetBehavior(V view) {
        this.view = view;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        // Creates a behaviour when none is set, unlike the design library, which throws without
        // one.
        if (lp.behavior == null) {
            lp.behavior = new BottomSheetBehavior<>(view);
        }
        return (BottomSheetBehavior<V>) lp.behavior;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }

    public void setState(int state) {
        this.state = state;
        apply();
    }

    public int getState() {
        return state;
    }

    private void apply() {
        view.setVisibility(state == STATE_EXPANDED || peekHeight > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
