/*
 * A button whose behaviour is switched by a type string. setType stores the type and sets the
 * label, and the click listener installed by setMyOnClickListener reads that stored type to decide
 * whether to confirm a deletion, start, cancel or update a map download. Download work is handed
 * to the ViewCallbacks listener set through setOnMapDownload; only deleting the map files happens
 * here. setBackGround gives the button a flat colour with a light blue pressed state.
 */
package com.beldario.appid413.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.ProgressBar;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.ViewCallbacks;
import com.beldario.appid413.helper.Settings;

import java.io.File;
import java.util.Random;

public class DownloadButton extends AppCompatButton{

    private ViewCallbacks mapDownloadListener;
    /**
     * setType must run before the first click, because the click handler calls type.equals.
     */
    private String type;
    final String logTag = "DownloadButton";

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMapDownload(ViewCallbacks listener){
        mapDownloadListener = listener;
    }

    /**
     * file is the map directory that "delete" and "update" remove; it is captured once, so
     * pointing the button at another directory needs a new call.
     */
    public void setMyOnClickListener(final Activity activity, final File file) {
        //Setting the onClickListener
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A type that matches none of the branches below makes the click do nothing.
                if (type.equals("delete")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final ProgressBar bar = new ProgressBar(activity);
                    bar.setVisibility(View.GONE);
                    builder.setMessage(activity.getString(R.string.map_delete_offline_map));
                    // Deletion runs only after OK; checkDownloadButton is then called so the
                    // caller can re-evaluate the button after the files are gone.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Settings settings = new Settings();
                            final String beldarioId = settings.getAppId(activity);
                            bar.setVisibility(View.VISIBLE);
                            renameAndDelete(file);

                            if(mapDownloadListener != null){
                                mapDownloadListener.checkDownloadButton();
                            }
                        }
                    });
                    builder.setView(bar);


                    builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.show();

                } else if(type.equals("startDownload")){
                    if(mapDownloadListener != null){
                        mapDownloadListener.startDownload();
                    }

                } else if(type.equals("cancel")){
                    // Cancelling is followed by checkDownloadButton so the caller can re-evaluate
                    // the button state.
                    if(mapDownloadListener != null){
                        mapDownloadListener.cancelDownload();
                        mapDownloadListener.checkDownloadButton();
                    }
                }else if(type.equals("update")){
                    // Without a listener, update does nothing at all, not even the deletion, so
                    // old files are removed only when a new download can be started.
                    if(mapDownloadListener != null){
                        renameAndDelete(file);
                        mapDownloadListener.startDownload();
                    }
                }
            }
        });
    }

    /**
     * Order matters: StateListDrawable uses the first state set that matches, and WILD_CARD
     * matches every state, so the pressed entry must be added before it.
     */
    public void setBackGround(int color){
        ColorDrawable buttonColor = new ColorDrawable(color);
        ColorDrawable holoButtonColor = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, holoButtonColor);
        listDrawable.addState(StateSet.WILD_CARD, buttonColor);
        // View.setBackground exists only from API 16 (Jelly Bean); older devices use
        // setBackgroundDrawable instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(listDrawable);
        } else {
            this.setBackgroundDrawable(listDrawable);
        }
    }

    /**
     * Sets the label for the new type. percentage is used only for "cancel" and the two flags only
     * for "startDownload". Example: setType("cancel", 42, false, false) shows the cancel text
     * followed by " (42%)". "startDownload" with either flag true shows the unpack text instead of
     * the download text. Any other type, including "delete", gets the remove text.
     */
    public void setType(String newType, int percentage, boolean downloadFinished, boolean unpack){
        this.type = newType;
        Log.d(logTag, "setType= " + newType);
        if(newType.equals("startDownload")){
            if(downloadFinished || unpack){
                this.setText(getResources().getString(R.string.unpack));
            } else {
                this.setText(getResources().getString(R.string.wiki_download));
            }
        } else if(newType.equals("cancel")){
            String text = getResources().getString(R.string.default_cancel) + " (" + percentage + "%)";
            this.setText(text);
        } else if(newType.equals("update")){
            String text = getResources().getString(R.string.renew);
            this.setText(text);
        } else{
            this.setText(getResources().getString(R.string.wiki_remove));
        }
    }

    /**
     * Renames dir to "_" plus its name plus a random number from 0 to 99 beside it, then deletes
     * the renamed tree; for example offlineMap becomes _offlineMap12.
     */
    public void renameAndDelete(File dir){
        File mapDir = new File(dir.getParent() + File.separator + "_" + dir.getName() + new Random().nextInt(100));
        dir.renameTo(mapDir);
        deleteRecursive(mapDir);
    }

    /**
     * Depth-first: a folder's children go first because File.delete does not remove non-empty
     * directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
