// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager): keeps the current
// page and its neighbours instantiated through the PagerAdapter, one page per pager width, and
// turns pages on a horizontal swipe. Population runs from the view's queue, once it is attached.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private final Runnable populateTask = new Runnable() {
        @Override
        public void run() {
            populate();
        }
    };
    private final int touchSlop;
    private PagerAdapter adapter;
    private int currentItem;
    private boolean populatePending;
    private float downX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
            this.adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
            this.adapter.finishUpdate(this);
            items.clear();
            currentItem = 0;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.pager = this;
            requestPopulate();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /** Clamps to the adapter's pages; listeners hear of it only when the page changes. */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem) {
            return;
        }
        // The support library populates and scrolls to the page during this call, smoothly after
        // the first layout; the stub only posts a populate, so the page's views appear later.
        currentItem = item;
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(item);
        }
        requestPopulate();
    }

    void requestPopulate() {
        if (!populatePending) {
            populatePending = true;
            post(populateTask);
        }
    }

    private void populate() {
        populatePending = false;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            // The page on either side of the current one is always kept, as the support library
            // does by default, with no setOffscreenPageLimit to change it.
            if (ii.position >= count || Math.abs(ii.position - currentItem) > 1) {
                adapter.destroyItem(this, ii.position, ii.object);
                items.remove(i);
            }
        }
        for (int p = Math.max(0, currentItem - 1); p <= Math.min(count - 1, currentItem + 1); p++) {
            if (infoForPosition(p) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, p), p));
            }
        }
        ItemInfo current = infoForPosition(currentItem);
        adapter.setPrimaryItem(this, currentItem, current != null ? current.object : null);
        adapter.finishUpdate(this);
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = adapter != null ? infoForChild(child) : null;
            if (ii != null) {
                int left = getPaddingLeft() + (ii.position - currentItem) * width;
                int top = getPaddingTop();
                child.layout(left, top, left + width, top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return true;
    }

    private boolean trackSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.abs(dx) > touchSlop;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Any drag past the touch slop turns one page when the finger lifts, with no
                    // animation; the support library also weighs fling velocity and distance and
                    // scrolls the page across.
                    setCurrentItem(currentItem + (dx < 0 ? 1 : -1));
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    /**
     * This stub calls onPageSelected only, never onPageScrolled or onPageScrollStateChanged.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
