/*
 * Shows turn-by-turn hints for a route supplied by the host activity through NavigationListener,
 * first as a prepare panel and then, after Go, as a hint panel. Each updateLocation call matches
 * the position to an instruction and computes the straight-line distance to it and the distance
 * left on the route. It then shows either the reload panel when off route or the hint text, icon
 * and distances. Two sets make each instruction be spoken at most once near 300 m and once under
 * 75 m. The started flag gates all of this and is kept across recreation through the saved state,
 * which applyArguments reads back.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.NavigationListener;
import com.beldario.appid413.helper.DirectionsLang;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.holder.NavigatorViews;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

    private NavigationListener callback;
    /**
     * Stays false until Go is pressed or a saved state says navigation was running; updateLocation
     * does nothing while it is false.
     */
    private boolean started = false;

    /**
     * Instructions already spoken at the under-75 m threshold and at the 250 to 350 m threshold;
     * both are cleared in applyArguments so a rebuilt view can speak again.
     */
    private HashSet<Instruction> announcedInstructions = new HashSet<>();
    private HashSet<Instruction> preAnnouncedInstructions = new HashSet<>();
    /**
     * Kept even before navigation starts, because the reload button only regenerates the route
     * when some location has been seen.
     */
    private Location lastLocation;
    private NavigatorViews views;

    public static NavigatorFragment newInstance(double distance, int titleColor, int statusBarHeight) {
        NavigatorFragment navigatorFragment = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putDouble("distance", distance);
        args.putInt("titleColor", titleColor);
        args.putInt("statusBarHeight", statusBarHeight);
        navigatorFragment.setArguments(args);
        return navigatorFragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement NavigationListener; any other context fails here
            // with a ClassCastException.
            callback = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavorite");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.navigator, container, false);
        Button go = (Button) view.findViewById(R.id.navigator_go);
        go.setOnClickListener(this);
        Button cancel = (Button) view.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);
        LinearLayout prepareRoot = (LinearLayout) view.findViewById(R.id.navigator_prepare_root);
        FrameLayout hintsRoot = (FrameLayout) view.findViewById(R.id.navigator_hints_root);
        TextView totalDistance = (TextView) view.findViewById(R.id.navigator_total_distance);
        TextView nextHintDist = (TextView) view.findViewById(R.id.navigator_next_hint_dist);
        TextView nextHintText = (TextView) view.findViewById(R.id.navigator_next_hint_text);
        ProgressBar nextHintLoader = (ProgressBar) view.findViewById(R.id.navigator_next_hint_loader);
        ImageButton close = (ImageButton) view.findViewById(R.id.navigator_close);
        close.setOnClickListener(this);
        Button reload = (Button) view.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);
        LinearLayout reloadRoot = (LinearLayout) view.findViewById(R.id.navigator_reload_root);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.navigator_root);

        ImageView iv = (ImageView) view.findViewById(R.id.navigator_hint_iv);
        TextView distance = (TextView) view.findViewById(R.id.navigator_info_distance);

        views = new NavigatorViews(go, cancel, prepareRoot, hintsRoot, totalDistance, nextHintDist, nextHintText, nextHintLoader, root, reloadRoot, iv, distance);
        // The saved state is passed on so a recreated fragment that was already navigating goes
        // straight to the hint panel.
        applyArguments(savedInstanceState);
        return view;
    }

    public void updateLocation(Location location) {
        // Recorded before any check, so a null or pre-start location still overwrites the last
        // one.
        lastLocation = location;
        InstructionList instructions = callback.getInstructions();
        if (started && instructions != null && instructions.isEmpty() == false && location != null) {
            // The library picks the instruction matching this position, searching within 3000 m;
            // with no match, null is returned and the display is left unchanged.
            Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
            if (instruction != null) {
                float distance = distanceToInstruction(instruction, location);
                double allDistance = computeRemainingDistance(instruction, instructions, distance);

                LogUtils.debug("NavigatorFragment", "instruction: " + instruction.toString());
                LogUtils.debug("NavigatorFragment", "sign: " + instruction.getSign());
                // Off the route the reload panel is shown; on it, the hints are drawn.
                if (callback.isOffRoute(location)) {
                    views.reloadRoot.setVisibility(View.VISIBLE);
                } else {
                    views.reloadRoot.setVisibility(View.GONE);
                    showInstruction(instruction.getTurnDescription(new DirectionsLang(getContext())), distance, instruction, allDistance);
                }
            }
        }
    }

    /**
     * Starts from the straight-line distance to the matched instruction, then adds the length of
     * that instruction and of every one after it, in list order. For example, 120 m to the start
     * of the second of three instructions of 500, 300 and 200 m gives 120 + 300 + 200 = 620 m. If
     * no element equals the matched instruction, only the start distance is returned.
     */
    private double computeRemainingDistance(Instruction instruction, InstructionList instructions, float distance) {
        double allDistance = distance;
        boolean pass = false;
        for (Instruction i : instructions) {
            if (i.equals(instruction)) {
                pass = true;
            }
            if (pass) {
                allDistance += i.getDistance();
            }
        }
        return allDistance;
    }

    private float distanceToInstruction(Instruction instruction, Location location) {
        // Measures to the first point of the instruction, using Location.distanceTo in metres; an
        // instruction without points yields -1.
        if (instruction.getPoints().size() > 0) {
            Location toLocation = new Location("toLocation");
            toLocation.setLatitude(instruction.getPoints().getLatitude(0));
            toLocation.setLongitude(instruction.getPoints().getLongitude(0));
            return toLocation.distanceTo(location);
        }
        return -1;
    }

    private void showInstruction(String text, double meters, Instruction instruction, double allDistance) {
        views.nextHintLoader.setVisibility(View.GONE);
        views.nextHintText.setText(text);
        views.nextHintDist.setVisibility(View.VISIBLE);
        views.nextHintDist.setText(formatDistance(meters));

        views.infoDistance.setText(formatDistance(allDistance));
        views.hintIcon.setImageDrawable(signDrawable(instruction.getSign()));
        // Spoken once when under 75 m; at the finish, the navigator then closes.
        if (meters < 75 && !announcedInstructions.contains(instruction)) {
            announcedInstructions.add(instruction);
            callback.speak(text);
            if (instruction.getSign() == Instruction.FINISH)
                callback.closeNavigatorFragment();
        }

        // The earlier announcement covers 250 to 350 m, so an instruction first seen at 300 m is
        // spoken here and again once it drops under 75 m.
        if (meters > 250 && meters < 350 && !preAnnouncedInstructions.contains(instruction)) {
            preAnnouncedInstructions.add(instruction);
            // Russian locales get a fixed Russian prefix before the text; other languages hear the
            // plain text.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                callback.speak("Через 300 метров " + text);
            } else {
                callback.speak(text);
            }
        }
    }

    /**
     * The turn signs from sharp left to sharp right map to turn icons; any other sign yields null,
     * which clears the icon.
     */
    private Drawable signDrawable(int sign) {
        switch (sign) {
            case Instruction.TURN_SHARP_RIGHT:
                return getResources().getDrawable(R.drawable.sharp_right);
            case Instruction.TURN_RIGHT:
                return getResources().getDrawable(R.drawable.right);
            case Instruction.TURN_SLIGHT_RIGHT:
                return getResources().getDrawable(R.drawable.slight_right);
            case Instruction.CONTINUE_ON_STREET:
                return getResources().getDrawable(R.drawable.ahead);
            case Instruction.TURN_SLIGHT_LEFT:
                return getResources().getDrawable(R.drawable.slight_left);
            case Instruction.TURN_LEFT:
                return getResources().getDrawable(R.drawable.left);
            case Instruction.TURN_SHARP_LEFT:
                return getResources().getDrawable(R.drawable.sharp_left);
        }
        return null;
    }

    /**
     * Values above 1000 m become kilometres with two decimals, so 1500 gives "1.50" and 1000 stays
     * "1000" in metres; the default locale picks the decimal separator.
     */
    private String formatDistance(double meters) {
        if (meters > 1000) {
            return String.format(Locale.getDefault(), "%.2f %s", (meters / 1000.0), getString(R.string.km_abbr));
        } else {
            return String.format(Locale.getDefault(), "%.0f %s", meters, getString(R.string.m_abbr));
        }
    }

    /**
     * Called from onCreateView after the view holder exists, since every branch writes into views.
     */
    public void applyArguments(Bundle b) {
        announcedInstructions.clear();
        preAnnouncedInstructions.clear();

        Bundle arguments = getArguments();

        if (arguments != null) {
            double distance = arguments.getDouble("distance");
            int titleColor = arguments.getInt("titleColor");
            int statusBarHeight = arguments.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            // Unlike formatDistance, no unit conversion is applied here: the argument is printed
            // as is with the kilometre abbreviation.
            views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The root's parent must be a CoordinatorLayout for this cast to hold; the top
                // margin pushes the panel below the status bar on API 19 and later.
                CoordinatorLayout.LayoutParams llp = (CoordinatorLayout.LayoutParams) views.root.getLayoutParams();
                llp.setMargins(0, statusBarHeight, 0, 0);
                views.root.setLayoutParams(llp);
            }

            views.hintsRoot.setBackgroundColor(titleColor);
        }

        if (b != null) {
            started = b.getBoolean("isStarted");
            if (started) {
                // Resuming needs the location from the host, which startNavigation fetches through
                // updateLocation.
                startNavigation();
            }
        }
    }

    private void showHints() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    private void startNavigation() {
        showHints();
        updateLocation(callback.getLocation());
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.navigator_go) {
            // The flag is set first because updateLocation, run inside startNavigation, returns
            // early while it is false.
            started = true;
            startNavigation();

        } else if (i == R.id.navigator_close || i == R.id.navigator_cancel) {
            // Both close and cancel drop the route and close this fragment.
            callback.deleteRoute(false);
            callback.closeNavigatorFragment();
        } else if (i == R.id.navigator_reload) {
            if (lastLocation != null) {
                // The fragment is closed before a new route is generated from the current
                // position.
                callback.closeNavigatorFragment();
                callback.useMyLocation(true);
                callback.checkAndGenerateRoute();
            } else
                Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // Read back by applyArguments on recreation to decide whether to resume navigation.
        outState.putBoolean("isStarted", started);
    }
}
