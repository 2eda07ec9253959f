/*
 * Downloads the config JSON for the current app id and saves it as config2_<appId>.json in
 * internal storage, which is the same request BinderService makes last. On Android O and later,
 * onCreate moves the service to the foreground with a minimal-importance notification whose intent
 * opens SplashActivity. The download is queued asynchronously with a 15-second connect timeout. A
 * failed write shows a toast on the main thread, while network failures and unsuccessful responses
 * are dropped without any log.
 */
package com.beldario.appid413.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.NotificationHelper;
import com.beldario.appid413.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {


    /**
     * Created in onCreate and used only to build the foreground notification.
     */
    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("BinderService");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("ConfigService", "onCreate");

        this.notificationHelper = new NotificationHelper(this);

        // Notification channels and their importance levels exist only from Android O, so the
        // channel and the foreground notification are set up only on those versions; older
        // versions run as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name), "",
                    notificationIntent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");
        Settings settings = new Settings();
        String appId = settings.getAppId(this);

        // This uses the same URL and file name as BinderService's third download, so whichever
        // request finishes later leaves its copy on disk.
        downloadFile("http://guides.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String fileName) {
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // таймаут 15 секунд
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        // The callback runs on an OkHttp worker thread, not on the service's own handler thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String text = response.body().string();

                    String fullFileName = (getFilesDir().getAbsolutePath() + "/" + fileName);

                    try {
                        FileUtils.writeStringToFile(new File(fullFileName), text);
                    } catch (IOException e) {
                        // this runs on the network thread; a toast needs the main one
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ConfigService.this, "Can't write to files directory",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    response.body().close();
                }
            }

            // Network errors are ignored: there is no log and no retry, and any earlier config
            // file stays in place.
            @Override
            public void onFailure(Request request, IOException e) {
            }


        });
    }

}
