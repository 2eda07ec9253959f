// Stand-in for AppCompat's ActionBar (android.support.v7.app.ActionBar): forwards to the activity's
// framework action bar, if it has one.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar bar;
    private final Context context;

    ActionBar(android.app.ActionBar bar, Context context) {
        this.bar = bar;
        this.context = context;
    }

    public Context getThemedContext() {
        return bar != null ? bar.getThemedContext() : context;
    }

    public void setHomeAsUpIndicator(int resId) {
        if (bar != null) {
            bar.setHomeAsUpIndicator(resId);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(showHome);
        }
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar != null) {
            bar.setHomeButtonEnabled(enabled);
        }
    }

    public void setTitle(CharSequence title) {
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setBackgroundDrawable(Drawable d) {
        if (bar != null) {
            bar.setBackgroundDrawable(d);
        }
    }

    public void setElevation(float elevation) {
        if (bar != null) {
            bar.setElevation(elevation);
        }
    }
}
