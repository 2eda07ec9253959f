package com.beldario.appid413.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.SubInterface;

/**
 * Base of the plain screens opened from the map: they set their tag and action bar title, and
 * have no left menu.
 */
public abstract class BaseActivity extends AppCompatActivity implements SubInterface {

    protected String TAG = "BaseActivity";
    protected MyPreferencesManager myPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag();
        setActionBarTitle();
    }

    public abstract void setTag();

    @Override
    public void loadLeftMenu() {
    }
}
