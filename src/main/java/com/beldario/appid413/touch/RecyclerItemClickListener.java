/*
 * Turns touches on a RecyclerView into click and long-click callbacks, each with the child view
 * and its adapter position. A GestureDetector sees each intercepted event. Its tap-up result
 * decides a click, and its long-press handler reports long clicks. Once a tap is intercepted, the
 * rest of that gesture goes to the empty onTouchEvent.
 */
package com.beldario.appid413.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    GestureDetector gestureDetector;

    private ItemClickCallback callback;

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickCallback callback) {
        this.callback = callback;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // Looks up the child again at the press point. A press over empty space, or with
                // no callback set, does nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    if (RecyclerItemClickListener.this.callback != null)
                        RecyclerItemClickListener.this.callback.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report a finished tap to
                // onInterceptTouchEvent.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only when a child is under the touch and a callback exists. So a
        // gesture that starts over empty space never triggers either callback. The click fires at
        // finger-up, and returning true takes the gesture from the list.
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }
}
