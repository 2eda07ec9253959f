// Stand-in for vtm-android's MapView (org.oscim.android.MapView, a GLSurfaceView that renders a VTM
// map), which no registry serves: a plain View holding a VTM Map. The Map keeps its position,
// layers and base tile source, but the frame hooks do nothing, so no tiles are drawn.
package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.map.Map;

public class MapView extends View {
    private final Map map = new ViewMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map map() {
        return map;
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
