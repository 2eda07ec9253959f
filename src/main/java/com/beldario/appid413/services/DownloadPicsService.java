/*
 * Downloads 204x204 preview pictures for a list of server ids into a per-app folder under the
 * folder Helper reports. The pictures are fetched one at a time on the service's worker thread.
 * Each id is saved as <id>.jpg, and ids whose file already exists are skipped, so repeated runs
 * fetch only what is missing. A .nomedia file is placed in the folder before any download starts.
 * An unsuccessful HTTP response skips that id, while any exception stops the remaining ids.
 */
package com.beldario.appid413.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadPicsService extends IntentService {


    public DownloadPicsService() {
        super("DownloadPicsService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("DownloadPicsService", "onHandleIntent");

        if (intent == null) return;

        // The ids come from the "server_ids" string-list extra, and each one is used verbatim in
        // both the file name and the URL.
        final ArrayList<String> ids = intent.getStringArrayListExtra("server_ids");

        OkHttpClient client = new OkHttpClient();

        String appId = new Settings().getAppId(this);

        Helper helper = new Helper(this);
        String mobotexFolder = helper.getMobotexFolder();

        // No separator is added before "pics/", so the folder string from Helper must already end
        // with one; app id 42 gives <folder>pics/42/.
        File dir = new File(mobotexFolder + "pics/" + appId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // This runs after mkdirs, so the .nomedia file has a folder to be created in.
        addNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: " + ids.size());

        try {

            for (String id : ids) {
                File file = new File(dir, id + ".jpg");
                // An existing file counts as a finished download and is not fetched again.
                if (file.exists()) continue;

                String url = "http://guides.example/files/jsonsGuidePreview/" + appId + "/pics/" + id + "/204x204.jpg";

                Request request = new Request.Builder().url(url).build();
                // execute blocks this worker thread, so the pictures download strictly one after
                // another.
                Response response = client.newCall(request).execute();
                // The body of a failed response is closed to free the connection, and that id is
                // skipped; because no file was created, a later run tries it again.
                if (!response.isSuccessful()) {
                    response.body().close();
                    continue;
                }

                // создадим “приемник” байтов для записи в файл
                try (BufferedSink sink = Okio.buffer(Okio.sink(file)); ResponseBody body = response.body()) {
                    sink.writeAll(body.source()); // запишем контент
                } catch (IOException e) {
                    // a broken download leaves no part file, which later runs would skip
                    file.delete();
                    // Rethrowing passes the error to the outer catch, which ends the whole batch.
                    throw e;
                }

            }

        } catch (Exception e) {

            // Any exception, including one from a single picture, ends the run here, so the
            // remaining ids wait for a later start; "End download" is logged only when every id
            // was handled.
            Log.d("DownloadPicsService", "" + e.getMessage());

            return;
        }


        Log.d("DownloadPicsService", "End download");

    }

    private void addNoMediaFile(String appId) {

        Log.d("DownloadPicsService", "addNoMediaFile");

        Helper helper = new Helper(this);
        String mobotexFolder = helper.getMobotexFolder();

        // A .nomedia file in a folder tells Android's media scanner not to index the images there,
        // which keeps the previews out of gallery apps.
        File noMediaFile = new File(mobotexFolder + "pics/" + appId + "/" + ".nomedia");

        if (!noMediaFile.exists()) {

            Log.d("DownloadPicsService", "Nomedia file NOT exist");

            try {
                FileOutputStream fos = new FileOutputStream(noMediaFile);
                // Writing zero bytes just creates the file, because only its presence matters.
                fos.write("".getBytes());
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }


}
