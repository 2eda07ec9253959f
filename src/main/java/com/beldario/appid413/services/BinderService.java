/*
 * Fetches three JSON documents over HTTP and saves each one to the app's internal files directory.
 * onHandleIntent builds the URLs and passes each to downloadFile. Two URLs carry the device
 * language and the third carries the app id from Settings. Each download is queued asynchronously
 * with OkHttp, so onHandleIntent returns before any response arrives, and the callback writes the
 * body on an OkHttp thread. Network failures are only logged, unsuccessful responses are
 * discarded, and a failed write shows a toast.
 */
package com.beldario.appid413.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid413.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {


    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Locale.getLanguage gives only the language code, such as "en" or "ru", with no country
        // part, so the saved list matches the device language.
        downloadFile("http://guides.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault()
                .getLanguage(), "relations.json");

        downloadFile("http://api.guides.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault()
                .getLanguage(), "relations2.json");

        Settings settings = new Settings();
        String appId = settings.getAppId(this);

        // The file name embeds the app id, so app id 42 gives config2_42.json; ConfigService
        // requests the same URL and writes to the same name.
        downloadFile("http://guides.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        Log.d("BinderService", "url: " + url);
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // таймаут 20 секунд
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        // enqueue returns at once, so the three downloads run independently and may finish in any
        // order.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("BinderService", "Can't download file");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so this branch
                    // needs no separate close.
                    String text = response.body().string();

                    // Each file lands directly in the private files directory, for example
                    // files/relations.json, and writeStringToFile overwrites any earlier file of
                    // that name.
                    String fullFileName = (getFilesDir().getAbsolutePath() + "/" + fileName);

                    try {
                        FileUtils.writeStringToFile(new File(fullFileName), text);
                    } catch (IOException e) {
                        // this runs on the network thread; a toast needs the main one
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BinderService.this, "Can't write to files directory",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // A failed response still holds a body that must be closed to release the
                    // connection; nothing is written, so any earlier copy of the file stays as it
                    // was.
                    response.body().close();
                }
            }


        });
    }

}
