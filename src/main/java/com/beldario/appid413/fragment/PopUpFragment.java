/*
 * Shows one promotional pop-up picked at random from a list built when the fragment attaches to
 * its host. onAttach fills the list from PromoHelper and then adds a premium-purchase entry.
 * Because of that, onCreateView, which runs after onAttach, always has at least one item to pick.
 * The view shows the picked item's colour, text and image. The close icon and the action button
 * both report to the host through SettingsCallbacks.closePopUp, and the button then opens a target
 * chosen by the item's type. A checkbox stores whether pop-ups are disabled.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.PreferenceKeys;
import com.beldario.appid413.ads.PromoHelper;
import com.beldario.appid413.callbacks.SettingsCallbacks;
import com.beldario.appid413.helper.AllInOne;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.IntentChooser;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.start.PopUpItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PopUpFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; it receives the close and buy-screen requests.
     */
    private SettingsCallbacks guideListener;
    private MyPreferencesManager preferences;
    private PromoHelper popupLoader;
    /**
     * Rebuilt on each onAttach and shuffled in place by onCreateView, so its order changes every
     * time the view is built.
     */
    private ArrayList<PopUpItem> popups = new ArrayList<>();

    /**
     * Factory that stores the given colour in the fragment arguments under the "titleColor" key.
     */
    public static PopUpFragment newInstance(int titleColor) {
        PopUpFragment fragment = new PopUpFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("titleColor", titleColor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        Log.d("SinglePopUpFragment", "onAttach");
        super.onAttach(activity);

        // The host must implement SettingsCallbacks; otherwise attaching fails with a
        // ClassCastException that carries the host's description.
        try {
            guideListener = (SettingsCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideManager");
        }
        preferences = new MyPreferencesManager(activity);
        popupLoader = new PromoHelper();

        // The premium entry is added after the loaded promos, so it competes equally with them in
        // the shuffle; if no promos load, it is the only choice.
        popups = popupLoader.buildPromoItems(activity);
        String text = activity.getString(R.string.buy_premium_q) + " " + activity.getString(R.string.you_get_no_ads_offline_search_offline_routing);
        PopUpItem item = new PopUpItem("Premium",
                text,
                "premium",
                4,
                R.drawable.icon,
                R.drawable.maps_no_bg,
                Color.parseColor("#1a6856"));
        popups.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_pop_up, container, false);

        //Background
        FrameLayout bg = (FrameLayout) view.findViewById(R.id.new_popup_bg);
        // Shuffling and then taking index 0 picks a random item; the list is never empty because
        // onAttach always adds the premium entry.
        Collections.shuffle(popups);

        final PopUpItem popup = popups.get(0);
        bg.setBackgroundColor(popup.backgroundColor);

        TextView text = (TextView) view.findViewById(R.id.new_popup_text);
        text.setText(popup.text);

        ImageView icon = (ImageView) view.findViewById(R.id.new_popup_big_icon);
        icon.setImageResource(popup.bigImage);

        final CheckBox chk = (CheckBox) view.findViewById(R.id.new_popup_chk);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle saves the checked state under POP_UP_DISABLED straight away; nothing
                // is saved if the box is never touched.
                preferences.saveBooleanPreferences(PreferenceKeys.POP_UP_DISABLED, b);
            }
        });

        ImageView cross = (ImageView) view.findViewById(R.id.new_popup_close);
        cross.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         guideListener.closePopUp(true);
                                     }
                                 });

        Button button = (Button) view.findViewById(R.id.new_popup_button);
        // Only the premium type (4) relabels the button; other types keep the layout's text.
        if (popup.type == 4) {
            button.setText(getString(R.string.buy));
        }
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The pop-up is closed and the click is logged with the
                                          // item's target before any branch runs, so a type that
                                          // matches no branch still closes and logs.
                                          guideListener.closePopUp(true);
                                          Map<String, String> params = new HashMap<>();
                                          params.put("click", popup.target);
                                          FlurryUtil.logEvent("pop up new", params);
                                          // Types 0 and 2 pass the target to PromoHelper, type 1
                                          // builds an IntentChooser with it, type 5 ignores the
                                          // target and opens the store with the fixed source
                                          // "pop_up", and type 4 opens the buy screen.
                                          if (popup.type == 0) {
                                              popupLoader.openInMarket(getContext(), popup.target);
                                          } else if (popup.type == 5) {
                                              AllInOne.openInAppStore("pop_up");
                                          } else if (popup.type == 1) {
                                              new IntentChooser(getContext(), popup.target, null, null);
                                          } else if (popup.type == 2) {
                                              popupLoader.openLink(getContext(), popup.target);
                                          } else if (popup.type == 4) {
                                              guideListener.openBuyScreen(3);
                                              guideListener.closePopUp(true);
                                          }
                                      }
                                  }
        );

        return view;
    }
}
