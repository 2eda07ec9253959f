/*
 * Shows one page of an info window: a text passed in the fragment arguments, two fixed attribution
 * links, and a button whose label and action depend on Prefs.isPremium(). For premium users the
 * button lifts the line limit on the text and hides itself. Otherwise it asks the MarkerCallbacks
 * listener to open the buy screen. The listener is held only in a field set through setListener,
 * so it has to be set again after the fragment is recreated, or a click shows an error toast
 * instead.
 */
package com.beldario.appid413.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.MarkerCallbacks;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "InfoWindowPagerFragment";

    private TextView infoText;
    private Button unblockButton;
    private MarkerCallbacks listener;

    /**
     * The text travels in the arguments under the key "text", which onCreateView reads back, so it
     * survives recreation of the fragment while the listener does not.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug(TAG, "newInstance");
        InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MarkerCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        infoText = (TextView) view.findViewById(R.id.infowindow_fragment_pager_tv);

        Bundle bundle = this.getArguments();
        // Arguments are null only when the fragment was built without newInstance; the text view
        // then keeps whatever the layout gives it.
        if (bundle != null) {
            String message = bundle.getString("text");
            infoText.setText(message);
        }
        TextView license = (TextView) view.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView license2 = (TextView) view.findViewById(R.id.infowindow_fragment_pager_license_2);

        // The link movement method is what makes the anchors produced by Html.fromHtml respond to
        // taps; without it they would only be styled.
        license.setMovementMethod(LinkMovementMethod.getInstance());
        license.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
        license2.setMovementMethod(LinkMovementMethod.getInstance());
        license2.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));

        unblockButton = (Button) view.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The label is chosen once per view creation, and onClick reads the premium flag again on
        // its own.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }

        unblockButton.setOnClickListener(this);

        return view;
    }

    private void expandText() {
        // Integer.MAX_VALUE removes any line cap set by the layout, and the button is hidden
        // because there is nothing left to expand.
        infoText.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.infowindow_fragment_pager_unblock:
                if (Prefs.isPremium()) {
                    expandText();
                } else {
                    if (listener != null) {
                        // Non-premium users get the buy screen with the fixed argument 0.
                        listener.openBuyScreen(0);
                    } else {
                        Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
