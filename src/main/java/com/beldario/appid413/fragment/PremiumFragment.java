/*
 * Fills one page of the premium feature list: the "position" argument, 0 to 3, chooses an icon and
 * a label for articles with photos, offline routing, offline address search and no ads. Any other
 * position leaves the layout's own icon and text. The arguments must be present, since they are
 * read without a null check.
 */
package com.beldario.appid413.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.helper.LogUtils;

public class PremiumFragment extends Fragment {

    private TextView label;
    private ImageView icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.premium_fragment, container, false);
        icon = (ImageView) view.findViewById(R.id.premium_fragment_iv);
        label = (TextView) view.findViewById(R.id.premium_fragment_tv);
        // Set by the pager adapter in ProFragment, which creates one page for each position from 0
        // to 3.
        int position = getArguments().getInt("position");

        if (position == 0) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            label.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else if (position == 1) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            label.setText(getString(R.string.offline_routing));
        } else if (position == 2) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            label.setText(getString(R.string.offline_address_search));
        } else if (position == 3) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            label.setText(getString(R.string.no_ads));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both state hooks only log after calling the superclass, so the page is rebuilt from its
        // arguments rather than from saved state.
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
