/*
 * Screen that offers an update. attachBaseContext applies the saved language before the layout
 * loads, and onCreate logs renew_activity through FirebaseUtil and wires three buttons. The update
 * button logs to Flurry and FirebaseUtil, stores the renew flag and opens the app store; the open
 * button relaunches SplashActivity and closes this screen; the close button just closes it.
 */
package com.beldario.appid413.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid413.R;
import com.beldario.appid413.helper.AllInOne;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {
    private MyPreferencesManager preferences;
    /**
     * Key of the boolean preference that is set to true when the update button is tapped.
     */
    public static String renewClickedPref = "renew_clicked_pref";

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so preferences is created here and the update
        // button's listener reuses it.
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");

        // Without a saved language, the base context is used unchanged.
        if (!lang.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        else
            super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());

        Button button = (Button) findViewById(R.id.update_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appId = new Settings().getAppId(UpdateActivity.this);
                // The app id becomes the parameter key and, with a null event, its value is
                // "load", so renew_to_alone gets one entry mapping the app id to "load".
                logEventWithParam("renew_to_alone", appId, null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                preferences.saveBooleanPreferences(renewClickedPref, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button updateOpen = (Button) findViewById(R.id.update_open);
        updateOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SplashActivity runs the whole launch flow again before this screen closes.
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                finish();
            }
        });

        Button updateClose = (Button) findViewById(R.id.update_close);
        updateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Same fallback as SplashActivity.sendEvent, but the Flurry call runs on the calling thread,
     * here the click handler on the main thread.
     */
    private void logEventWithParam(String category, String keyToSend, String eventToSend) {
        if (eventToSend == null || eventToSend.isEmpty()) {
            eventToSend = "load";
        }

        final Map<String, String> params = new HashMap<>();
        params.put(keyToSend, eventToSend);
        FlurryUtil.logEvent(category, params);
    }

}
