/*
 * Shows the PRO offer screen: a title, a pager of four PremiumFragment pages, a buy button with
 * the price from Prefs and a cancel button. The starting page comes from the "position" argument
 * and is applied in each onResume. Buy passes that same position to the host's seekTo, and cancel
 * calls clearVideo. The host activity must implement PlayerCallbacks.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.views.FragmentStatePager;
import com.beldario.appid413.callbacks.PlayerCallbacks;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;

public class ProFragment extends Fragment implements View.OnClickListener {
    private ViewPager pager;
    private PlayerCallbacks callback;

    /**
     * Disposed in onDestroy, so any subscription added here ends with the fragment.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static ProFragment newInstance(int position) {
        ProFragment proFragment = new ProFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        proFragment.setArguments(args);
        return proFragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            callback = (PlayerCallbacks) context;
        } catch (ClassCastException e) {
            // Any host that does not implement PlayerCallbacks fails with a ClassCastException
            // during attach.
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View view = inflater.inflate(R.layout.premium, container, false);

        TextView title = (TextView) view.findViewById(R.id.premium_title);
        title.setText(String.format("%s PRO", getString(R.string.app_name)));
        // On a phone in landscape the title is hidden; tablets keep it in both orientations.
        if (!(getResources().getBoolean(R.bool.isTablet)) && !isPortrait()) {
            title.setVisibility(View.GONE);
        }

        pager = (ViewPager) view.findViewById(R.id.premium_view_pager);
        // The pages are managed by the activity's fragment manager, not by this fragment's child
        // manager.
        final PremiumPagerAdapter adapter = new PremiumPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Button pro = (Button) view.findViewById(R.id.premium_buy);
        // The price text from Prefs goes in parentheses after the buy label, for example "Buy
        // (1.99)" if Prefs returns 1.99.
        pro.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        pro.setOnClickListener(this);
        Button cancel = (Button) view.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        int position = getArguments().getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        // Runs on every resume, so the pager returns to the argument's page each time the screen
        // comes back.
        pager.setCurrentItem(position);
    }

    /**
     * The adapter ignores restored state and saves an empty bundle, so pages are always rebuilt
     * from their positions.
     */
    private class PremiumPagerAdapter extends FragmentStatePager {
        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per feature handled by PremiumFragment, positions 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Fragment createItem(int position) {
            PremiumFragment fragment = new PremiumFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return new Bundle();
        }
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.premium_buy) {
            if (callback != null) {
                // The argument's position is sent, not the page the user has scrolled to.
                int position = getArguments().getInt("position");
                LogUtils.debug("ProFragment", "buy position: " + position);
                callback.seekTo(position);
            }
        } else if (id == R.id.premium_cancel) {
            if (callback != null) {
                callback.clearVideo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
