/*
 * Asks the user for a rating on five rows, each showing a text label followed by the same code
 * point repeated as many times as the row number, one for the first row up to five for the fifth.
 * Rows 1 and 2 report a low rating, rows 3 to 5 report a high rating with the app's package name,
 * and the later button defers. Results go to the host activity, which must implement
 * LoadCallbacks.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.LoadCallbacks;

public class SetMarkFragment extends Fragment implements View.OnClickListener {

    private LoadCallbacks callback;

    public static SetMarkFragment newInstance(int titleColor) {
        SetMarkFragment setMarkFragment = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        setMarkFragment.setArguments(args);
        return setMarkFragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            callback = (LoadCallbacks) context;
        } catch (ClassCastException e) {
            // A host that does not implement LoadCallbacks fails with a ClassCastException during
            // attach.
            throw new ClassCastException(context.toString() + " must implement OnGuideManager");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_mark, container, false);
        Bundle arguments = getArguments();
        // Without arguments the later button gets colour 0, which as an ARGB colour is fully
        // transparent.
        int titleColor = 0;
        if (arguments != null) {
            titleColor = arguments.getInt("titleColor");
        }
        Button later = (Button) view.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);
        TextView mark1 = (TextView) view.findViewById(R.id.set_mark_1);
        mark1.setOnClickListener(this);
        String string = getString(R.string.stars_1);
        String unicode = "";
        // The loop count matches the row number; the same pattern repeats for rows 2 to 5 with
        // their own code points and counts.
        for (int i = 0; i < 1; i++) {
            // Character.toChars gives a surrogate pair for a code point above 0xFFFF, so each
            // repeat adds two chars.
            unicode += new String(Character.toChars(0x1F620));
        }
        String text = string + " " + unicode;
        mark1.setText(text);
        TextView mark2 = (TextView) view.findViewById(R.id.set_mark_2);
        mark2.setOnClickListener(this);
        string = getString(R.string.stars_2);
        unicode = "";
        for (int i = 0; i < 2; i++) {
            unicode += new String(Character.toChars(0x1F632));
        }
        text = string + " " + unicode;
        mark2.setText(text);
        TextView mark3 = (TextView) view.findViewById(R.id.set_mark_3);
        mark3.setOnClickListener(this);
        string = getString(R.string.stars_3);
        unicode = "";
        for (int i = 0; i < 3; i++) {
            unicode += new String(Character.toChars(0x1F61E));
        }
        text = string + " " + unicode;
        mark3.setText(text);
        TextView mark4 = (TextView) view.findViewById(R.id.set_mark_4);
        mark4.setOnClickListener(this);
        string = getString(R.string.stars_4);
        unicode = "";
        for (int i = 0; i < 4; i++) {
            unicode += new String(Character.toChars(0x1F60A));
        }
        text = string + " " + unicode;
        mark4.setText(text);
        TextView mark5 = (TextView) view.findViewById(R.id.set_mark_5);
        mark5.setOnClickListener(this);
        string = getString(R.string.stars_5);
        unicode = "";
        for (int i = 0; i < 5; i++) {
            unicode += new String(Character.toChars(0x1F60D));
        }
        text = string + " " + unicode;
        mark5.setText(text);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The three checks are independent ifs, but each id matches at most one of them.
        if (view.getId() == R.id.set_mark_1 || view.getId() == R.id.set_mark_2) {
            callback.onLowRating();
        }

        if (view.getId() == R.id.set_mark_3 || view.getId() == R.id.set_mark_4 || view.getId() == R.id.set_mark_5) {
            // The package name is taken from the context at click time and handed to the host
            // together with the high rating.
            final String appPackageName = getContext().getPackageName();
            callback.onHighRating(appPackageName);
        }

        if (view.getId() == R.id.set_mark_later) {
            callback.onRateLater();
        }

    }
}
