/*
 * Panel for setting up a route: a top drawer with From and To buttons and walk and drive icons,
 * and a bottom sheet listing ways to choose a point. Tapping From or To opens the sheet and
 * records which end is being chosen; a tap on sheet row 0, 1 or 2 asks the host through
 * MapCallbacks for the current location, the catalog or favorites with that flag, and then the
 * sheet closes. The top drawer slides in once the view exists and slides out before the host is
 * told to close the fragment. setDrawerColor, setInitialFrom, setInitialTo and setLoadHistory take
 * effect only when called before onCreateView reads them.
 */
package com.beldario.appid413.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid413.R;
import com.beldario.appid413.adapters.RouteInputAdapter;
import com.beldario.appid413.callbacks.MapCallbacks;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.touch.RecyclerItemClickListener;

public class GetDirectionFragment extends Fragment implements View.OnClickListener {


    private View blackoutView;
    private LinearLayout drawerLayout;
    private BottomSheetBehavior sheetBehavior;
    private MapCallbacks callbacks;
    private Button fromButton;
    private Button toButton;
    /**
     * Applied to the drawer only in onCreateView; a later setDrawerColor call does not recolor an
     * existing view.
     */
    private int backgroundColor = 0;
    /**
     * True when the From button opened the sheet; passed to each sheet action so the host knows
     * which route end to fill.
     */
    private boolean selectingFrom = false;
    /**
     * 190 dp in pixels, used as the starting offset in showDrawer; at density 2.0 it is 380 px.
     */
    private int drawerHeight = 0;
    private ImageView walkIcon;
    private ImageView carIcon;
    private String initialFrom = "";
    private String initialTo = "";
    private Button generateButton;
    private boolean shouldLoadHistory = true;

    @Override
    public void onAttach(final Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        super.onAttach(context);
        try {
            callbacks = (MapCallbacks) context;
        }
        catch (final ClassCastException e) {
            // The host activity must implement MapCallbacks; any other host fails here with a more
            // descriptive ClassCastException.
            throw new ClassCastException(context.toString() + " must implement OnDirections");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The slide-in starts only once the view and drawerHeight exist, both of which
        // onCreateView sets up.
        showDrawer();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.get_directions_fragment, container, false);
        view.findViewById(R.id.get_directions_drawer_close).setOnClickListener(this);
        blackoutView = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackoutView.setOnClickListener(this);
        final RecyclerView rv = (RecyclerView) view.findViewById(R.id.get_directions_drawer_rv);
        rv.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rv, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions 0 to 2 map to fixed actions; a tap on any other position only closes
                // the sheet.
                if (position == 0) {
                    callbacks.useMyLocation(selectingFrom);
                }
                if (position == 1) {
                    callbacks.openCatalog(selectingFrom);
                }
                if (position == 2) {
                    callbacks.pickFromFavorites(selectingFrom);
                }
                closeDrawer();
            }


            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        final RouteInputAdapter adapter = new RouteInputAdapter(getContext());
        rv.setAdapter(adapter);
        sheetBehavior = BottomSheetBehavior.from(rv);
        // With a peek height of 0 the collapsed state hides the sheet fully, so only
        // STATE_EXPANDED shows it.
        sheetBehavior.setPeekHeight(0);
        drawerLayout = (LinearLayout) view.findViewById(R.id.get_directions_drawer_ll);
        drawerLayout.setBackgroundColor(backgroundColor);
        // Kept gone until showDrawer moves it above the screen edge and slides it in.
        drawerLayout.setVisibility(View.GONE);
        walkIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_walk);
        carIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_car);
        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDriveRoute();
            }
        });
        walkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalkRoute();
            }
        });
        fromButton = (Button) view.findViewById(R.id.get_directions_drawer_from);
        // An empty initial text keeps the label from the layout.
        if(!initialFrom.isEmpty()){
            fromButton.setText(initialFrom);
        }
        toButton = (Button) view.findViewById(R.id.get_directions_drawer_to);
        if(!initialTo.isEmpty()){
            toButton.setText(initialTo);
        }
        generateButton = (Button) view.findViewById(R.id.get_directions_drawer_generate);
        final ImageView revert = (ImageView) view.findViewById(R.id.get_directions_drawer_change);
        // The swap icon is null-checked, so a layout without it still works.
        if (revert != null) {
            revert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.swapDirections();
                }
            });
        }
        bindFromButton();
        bindToButton();
        generateButton.setOnClickListener(this);
        Log.d("GetDirectionFragment", "isLoadHistory: " + shouldLoadHistory);
        // The host is asked to restore the previous start and end unless setLoadHistory(false) was
        // called first.
        if (shouldLoadHistory) {
            callbacks.restoreStartDirection();
            callbacks.restoreEndDirection();
        }
        // The stored route type picks the highlighted icon, and selecting it writes the same type
        // back to Prefs.
        if (Prefs.isRouteTypeFoot()) {
            selectWalkRoute();
        } else {
            selectDriveRoute();
        }
        drawerHeight = (int) (getContext().getResources().getDisplayMetrics().density * 190);
        return view;
    }

    /**
     * The chosen icon gets full alpha 255 and the other is dimmed to 130; false in Prefs means a
     * drive route.
     */
    private void selectDriveRoute() {
        carIcon.setAlpha(255);
        walkIcon.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void selectWalkRoute() {
        carIcon.setAlpha(130);
        walkIcon.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);
    }

    /**
     * Records which end is being chosen, shows the blackout overlay behind the sheet and expands
     * the sheet.
     */
    public void openDrawer(boolean selectingFrom) {
        this.selectingFrom = selectingFrom;
        blackoutView.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The host is notified first, then the overlay is removed and the sheet collapsed to zero
     * height.
     */
    public void closeDrawer() {
        callbacks.onDrawerClosed();
        blackoutView.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The null check allows calls before onCreateView, but such text is not kept; setInitialTo is
     * the way to preset it.
     */
    public void setToText(String text) {
        if (toButton != null) {
            toButton.setText(text);
        }
    }

    public void setFromText(String text) {
        if (fromButton != null) {
            fromButton.setText(text);
        }
    }

    private void bindToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer(false);
            }
        });
    }

    private void bindFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer(true);
            }
        });
    }

    public void hideDrawer() {
        // The drawer slides up by its own height. closeDirectionFragment runs only on animation end, so the host
        // updates after the drawer is out of view.
        drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.closeDirectionFragment();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).translationY(-drawerLayout.getHeight());
    }

    public void showDrawer() {
        // The drawer starts 190 dp above its place and slides to 0 over 250 ms, while hideDrawer
        // uses its real measured height.
        drawerLayout.setTranslationY(-drawerHeight);
        drawerLayout.setVisibility(View.VISIBLE);
        drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).translationY(0);
    }

    public void setDrawerColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public void onClick(View v) {
        // The three checks are independent, but a view id matches at most one of them.
        if (v.getId() == R.id.get_directions_drawer_black_fon) {
            closeDrawer();
        }
        if (v.getId() == R.id.get_directions_drawer_close) {
            hideDrawer();
        }
        if (v.getId() == R.id.get_directions_drawer_generate) {
            // The drawer stays open when the host refuses to generate the route.
            if (!callbacks.checkAndGenerateRoute()) {
                hideDrawer();
            }
        }
    }

    public void setInitialFrom(String initialFrom) {
        this.initialFrom = initialFrom;
    }

    public void setInitialTo(String initialTo) {
        this.initialTo = initialTo;
    }

    /**
     * Read only in onCreateView; false skips restoring the previous start and end.
     */
    public void setLoadHistory(boolean loadHistory) {
        shouldLoadHistory = loadHistory;
    }
}
