/*
 * Shows the about screen and holds a hidden switch for the turn-hints setting. Before any view
 * exists, the base context is wrapped in the user's saved language. onCreate then loads the
 * layout, sets up the action bar's up button and title, and attaches a long-press handler to one
 * text view. That handler flips the flag kept by Prefs and confirms the change with a toast.
 */
package com.beldario.appid413;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid413.activities.BaseActivity;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;

public class AboutActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase){
        // Assigns the myPreferencesManager field inherited from BaseActivity. This runs before
        // onCreate, so the chosen language is already in effect when resources load.
        myPreferencesManager = new MyPreferencesManager(newBase);
        String language = myPreferencesManager.loadStringPreferences("user_lang_pref");

        // An empty stored language keeps the system locale.
        if(!language.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(newBase,language));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.wiki_about));

        TextView textView17 = findViewById(R.id.textView17);
        // Long press toggles the turn hints setting.
        textView17.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(Prefs.isTurnEnabled()) {
                    Prefs.setIsTurnEnabled(false);
                    Toast.makeText(AboutActivity.this, "Turn hints disabled", Toast.LENGTH_LONG).show();
                } else {
                    Prefs.setIsTurnEnabled(true);
                    Toast.makeText(AboutActivity.this, "Turn hints enabled", Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the long press unconsumed, so normal click handling still
                // follows.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept empty because onCreate already sets the title directly.
     */
    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void setTag() {
        // Sets the TAG field inherited from BaseActivity.
        TAG = "AboutActivity";
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
