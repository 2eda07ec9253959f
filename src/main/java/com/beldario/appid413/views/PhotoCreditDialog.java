/*
 * Builds an alert dialog crediting a photo, with up to three text lines for owner, description and
 * original, each hidden when its string is null or empty. The constructor prepares the builder and
 * show displays it; each call to show builds and shows a new dialog from the same builder.
 */
package com.beldario.appid413.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid413.R;

public class PhotoCreditDialog{

    private AlertDialog.Builder builder;


    public PhotoCreditDialog(Context context, String owner, String description, String original) {

        Log.d("Pic","description = " + description);
        Log.d("Pic","original = " + original);

        builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pic_dialog, null, false);

        TextView ownerView = (TextView) dialogView.findViewById(R.id.pic_dialog_owner);
        if (owner == null || owner.isEmpty()){
            ownerView.setVisibility(View.GONE);
        }else{
            ownerView.setText(owner);
        }


        TextView descriptionView = (TextView) dialogView.findViewById(R.id.pic_dialog_description);
        if (description == null || description.isEmpty()){
            descriptionView.setVisibility(View.GONE);
        }else{
            // Description and original are parsed as HTML and given a link movement method, so
            // links in them can be tapped; the owner is shown as plain text.
            descriptionView.setText(Html.fromHtml(description));
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView originalView = (TextView) dialogView.findViewById(R.id.pic_dialog_original);
        if (original == null || original.isEmpty()){
            originalView.setVisibility(View.GONE);
        }else{
            originalView.setText(Html.fromHtml(original));
            originalView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        builder.setView(dialogView);

        // OK has an empty listener, so it only dismisses the dialog.
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

    }

    public void show(){
        builder.show();
    }

}
