/*
 * Builds map marker icons as bitmaps from a marker row. getBitmapIconForAttractions first tries a
 * locally stored picture for the marker's server id. Only for an online map does it then try the
 * icon URL, and it falls back to the bundled pin drawable. Both picture sources are cropped by
 * CircleTransform with a ring colour chosen by the marker's rating.
 */
package com.beldario.appid413.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.beldario.appid413.R;
import com.beldario.appid413.theme.BackgroundColorProvider;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MarkerIconHelper  {
    private Context context;
    private Helper helper;
    private BackgroundColorProvider colorsManager;
    private String appId = "";
    final String LOG_TAG = "MarkerIconHelper";

    public MarkerIconHelper(Context context, String appId) {
        this.context = context;
        colorsManager = new BackgroundColorProvider(context);
        this.appId = appId;
        helper = new Helper(context);
    }

    public Bitmap getBitmapIconForAttractions(HashMap<String, String> item, boolean isOnlineMap) {
        LogUtils.debug("MarkerIconHelper", "getBitmapIconForAttractions");
        Bitmap icon = null;
        String iconUrl = item.get("icon_url");
        String objectId = item.get("server_id");
        int rating = 0;
        try {
            // A missing or non-numeric ratingPlus leaves rating at 0, since Integer.parseInt
            // throws NumberFormatException for null as well.
            rating = Integer.parseInt(item.get("ratingPlus"));
        } catch (NumberFormatException ignored) {
        }
        int color;
        // Only ratings above 100 get the highlight colour; a rating of exactly 100 stays white.
        if (rating > 100) {
            color = Color.parseColor("#FFD700");
        } else {
            color = Color.WHITE;
        }
        // With no icon URL the local file is not tried at all, even though its path is built from
        // the server id rather than the URL.
        if (iconUrl == null || iconUrl.isEmpty()) {
            icon = getNormalBitmap();
        } else {
            icon = bitmapFromFile(objectId, color);
            if (icon == null && isOnlineMap) {
                icon = bitmapFromUrl(iconUrl, color);
            }
        }
        if (icon == null) {
            LogUtils.debug("MarkerIconHelper", "bitmap == null");
            icon = getNormalBitmap();
        }
        return icon;
    }

        /**
         * Picasso's get() loads synchronously, so the calling thread waits for the download. An
         * IOException yields the default pin rather than null.
         */
        private Bitmap bitmapFromUrl (String iconUrl, int color) {
            Bitmap bitmap;
            // 68 dp converted to pixels for this display, for example 136 px at a density of 2.0.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());
            try {
                bitmap = Picasso.with(context).load(iconUrl).resize(size, size).transform(new CircleTransform(250, 0, color)).get();
            } catch (IOException e) {
                bitmap = getNormalBitmap();
            }
            return bitmap;
        }

    private Bitmap bitmapFromFile(String objectId, int color) {
        Bitmap bitmap;
        // The picture is looked for under the app folder, then pics, then the app id, with the
        // server id plus .jpg as the file name.
        File file = new File(helper.getMobotexFolder() + "pics/" + appId + "/" + objectId + ".jpg");
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());

        try {
            bitmap = Picasso.with(context).load(file).resize(size, size).transform(new CircleTransform(250, 0, color)).get();
        } catch (Exception e) {
            bitmap = null;
            Log.e(LOG_TAG, "Exception e: " + e);
        }
        return bitmap;
    }

    private Bitmap getNormalBitmap () {
        Drawable drawable = getDrawableById(R.drawable.normal_pin);
        return drawableToBitmap(drawable);
    }

    private Drawable getDrawableById (int drawableId) {
        return context.getResources().getDrawable(drawableId);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, which needs a positive intrinsic width and height.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
