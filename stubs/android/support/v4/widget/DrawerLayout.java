// Stand-in for the support library's DrawerLayout (android.support.v4.widget.DrawerLayout): a
// FrameLayout whose children with a start/end layout_gravity are drawers, shown when open and
// hidden when closed; a tap beside an open drawer closes it unless the drawers are locked open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private final ArrayList<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /** Locked closed closes open drawers and locked open opens them, as in the real class. */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawerView(getChildAt(i)) && lockMode != LOCK_MODE_UNLOCKED) {
                setDrawerOpen(getChildAt(i), lockMode == LOCK_MODE_LOCKED_OPEN);
            }
        }
    }

    /**
     * One mode is kept for every edge and edgeGravity is ignored, unlike the support library,
     * which keeps a lock mode per edge.
     */
    public int getDrawerLockMode(int edgeGravity) {
        return lockMode;
    }

    public void openDrawer(int gravity) {
        setDrawerOpen(findDrawer(gravity), true);
    }

    public void closeDrawer(int gravity) {
        setDrawerOpen(findDrawer(gravity), false);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawerView(getChildAt(i))) {
                setDrawerOpen(getChildAt(i), false);
            }
        }
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawerOrNull(drawerGravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a tap is handled here: there is no swipe from the edge to open a drawer or drag to
        // close one, as the support library has.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && lockMode != LOCK_MODE_LOCKED_OPEN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawerView(child) && child.getVisibility() == VISIBLE
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    closeDrawers();
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void setDrawerOpen(View drawer, boolean open) {
        if ((drawer.getVisibility() == VISIBLE) == open) {
            return;
        }
        // The change is instant, with one slide callback of 1 or 0; the support library animates
        // the drawer, reports offsets along the way and calls onDrawerStateChanged, which this
        // stub never calls.
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    private int absoluteEdge(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private int edgeOf(View child) {
        return absoluteEdge(((LayoutParams) child.getLayoutParams()).gravity);
    }

    private boolean isDrawerView(View child) {
        return edgeOf(child) == Gravity.LEFT || edgeOf(child) == Gravity.RIGHT;
    }

    private View findDrawerOrNull(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && edgeOf(child) == absoluteEdge(gravity)) {
                return child;
            }
        }
        return null;
    }

    private View findDrawer(int gravity) {
        View drawer = findDrawerOrNull(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }
}
