// Stand-in for vtm-android's MapView (org.oscim.android.MapView, a GLSurfaceView that renders a VTM
// map), which no registry serves: a plain View holding a VTM Map. The Map keeps its position,
// layers and base tile source, but the frame hooks do nothing, so nothing is drawn. It hands a tap
// to the map's layers, as the GL view does.
package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;

import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

public class MapView extends View {
    private final Map map = new ViewMap();
    /**
     * Only single taps reach the map; drags, pinches, double taps and long presses do nothing
     * here, unlike the GL view.
     */
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(android.view.MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(android.view.MotionEvent e) {
            return map.handleGesture(Gesture.TAP, new TouchEvent(e));
        }
    });

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map map() {
        return map;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        map.viewport().setViewSize(width, height);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    /** A touch as VTM's layers read it. */
    private static class TouchEvent extends MotionEvent {
        private final android.view.MotionEvent event;

        TouchEvent(android.view.MotionEvent event) {
            this.event = event;
        }

        @Override
        public long getTime() {
            return event.getEventTime();
        }

        @Override
        public int getAction() {
            return event.getAction();
        }

        @Override
        public float getX() {
            return event.getX();
        }

        @Override
        public float getY() {
            return event.getY();
        }

        @Override
        public float getX(int pointer) {
            return event.getX(pointer);
        }

        @Override
        public float getY(int pointer) {
            return event.getY(pointer);
        }

        @Override
        public int getPointerCount() {
            return event.getPointerCount();
        }

        @Override
        public MotionEvent copy() {
            return new TouchEvent(android.view.MotionEvent.obtain(event));
        }

        @Override
        public void recycle() {
            event.recycle();
        }
    }

    private class ViewMap extends Map {
        @Override
        public void updateMap() {
            updateMap(true);
        }

        @Override
        public void updateMap(boolean redraw) {
            postInvalidate();
        }

        @Override
        public void render() {
            postInvalidate();
        }

        @Override
        public boolean post(Runnable action) {
            return MapView.this.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return MapView.this.postDelayed(action, delay);
        }

        @Override
        public int getWidth() {
            return MapView.this.getWidth();
        }

        @Override
        public int getHeight() {
            return MapView.this.getHeight();
        }

        @Override
        public int getScreenWidth() {
            return getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getScreenHeight() {
            return getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void beginFrame() {
        }

        @Override
        public void doneFrame(boolean animate) {
        }
    }
}
