/*
 * Holds the navigator panel's views as public final fields, so the code that builds the panel can
 * pass them on as one object. The constructor only copies references, and a null argument simply
 * leaves that field null.
 */
package com.beldario.appid413.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The navigator panel's views. The go and cancel buttons are taken for the constructor's order
 * but not kept, since the fragment handles their clicks itself.
 */
public class NavigatorViews {

    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistance;
    public final TextView nextHintDist;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout root;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    public final TextView infoDistance;

    /**
     * Arguments are positional. The two buttons come first and are dropped, so a caller must keep
     * go and cancel at the front for the remaining views to land in the right fields.
     */
    public NavigatorViews(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                          TextView totalDistance, TextView nextHintDist, TextView nextHintText,
                          ProgressBar nextHintLoader, LinearLayout root, LinearLayout reloadRoot,
                          ImageView hintIcon, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDist = nextHintDist;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.root = root;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
