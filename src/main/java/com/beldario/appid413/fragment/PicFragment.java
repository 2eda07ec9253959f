/*
 * Shows one photo loaded from a URL in its arguments with Picasso, plus a credit line "Photo: "
 * followed by the owner. Tapping the credit opens a PhotoCreditDialog with the owner, license and
 * original values from the same arguments. The arguments bundle is read without a null check, so
 * the fragment must be given one.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.views.PhotoCreditDialog;
import com.squareup.picasso.Picasso;

public class PicFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        String pic_url = bundle.getString("pic_url");
        final String owner = bundle.getString("owner");
        final String license = bundle.getString("license");
        final String original = bundle.getString("original");

        View view = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = (ImageView) view.findViewById(R.id.pic_fragment_iv);
        // A null or empty URL skips loading, leaving the image view as the layout sets it.
        if (pic_url != null && !pic_url.isEmpty()) {
            Picasso.with(getActivity())
                    .load(pic_url)
                    .into(iv);
        }

        TextView ownerTv = (TextView) view.findViewById(R.id.pic_fragment_owner);
        if (ownerTv != null) {
            String text = "Photo: " + owner;
            SpannableString spanString = new SpannableString(text);
            // underline only the owner name after the "Photo: " prefix
            spanString.setSpan(new UnderlineSpan(), 7, spanString.length(), 0);
            ownerTv.setText(spanString);
            // The owner, license and original values are final locals, so the click handler reuses
            // the values read when the view was built.
            ownerTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoCreditDialog cd = new PhotoCreditDialog(getContext(), owner, license, original);
                    cd.show();
                }
            });
        }

        return view;
    }
}
