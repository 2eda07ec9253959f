/*
 * Renames a Marker received through the "marker" intent extra and hands it back to the caller.
 * onCreate copies the marker's name into an EditText. Pressing Enter or the save button both call
 * saveAndFinish, which writes the edited text into the marker and returns it with RESULT_OK under
 * the same "marker" key. The close icon only clears the text. The action bar is given a flat look
 * in a color from BackgroundColorProvider, read once before setupActionBar uses it.
 */
package com.beldario.appid413.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldario.appid413.R;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.theme.BackgroundColorProvider;
import com.beldario.appid413.objects.Marker;

public class EditPointActivity extends AppCompatActivity {

    /**
     * Stays null when the starting intent carries no marker. saveAndFinish then returns a null
     * extra.
     */
    private Marker marker = null;
    private EditText nameInput;

    /**
     * Read in onCreate before setupActionBar, which paints the action bar with it.
     */
    private int backgroundColor;

    @Override
    protected void attachBaseContext(Context newBase) {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(newBase);
        String language = myPreferencesManager.loadStringPreferences("user_lang_pref");

        if (!language.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(newBase, language));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);

        backgroundColor = new BackgroundColorProvider(this).getColor();

        setSupportActionBar((Toolbar) findViewById(R.id.edit_point_toolbar));

        Intent i = getIntent();
        if (i != null) {
            // A missing extra gives null here. A value that is not a Marker would make this cast
            // throw.
            marker = (Marker) i.getSerializableExtra("marker");
        }

        nameInput = findViewById(R.id.edit_point_name);
        // The cursor goes to the end of the text, again once the marker name is set below.
        nameInput.setSelection(nameInput.getText().length());
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Reacts only to ACTION_DOWN so one Enter press saves once, not on both down and
                // up. Returning true consumes the key, so no newline reaches the field.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveAndFinish();
                    return true;
                }
                return false;
            }
        });

        if (marker != null) {
            nameInput.setText(marker.getName());
            // The cursor is moved to the end after setText, because replacing the text changes the
            // selection.
            nameInput.setSelection(nameInput.getText().length());
        }

        ImageView close = findViewById(R.id.edit_point_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the field but keeps the screen open. Saving now would store an empty
                // name.
                nameInput.setText("");
            }
        });

        Button save = findViewById(R.id.edit_point_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndFinish();
            }
        });

        setHomeIcon();
        setupActionBar();
    }

    /**
     * Stores the current text verbatim, including an empty string, on the same marker object. The
     * result always contains the "marker" key, even when its value is null.
     */
    private void saveAndFinish() {
        Intent i = new Intent();

        if (marker != null) {
            marker.setName(nameInput.getText().toString());
        }

        i.putExtra("marker", marker);
        setResult(RESULT_OK, i);
        finish();
    }

    private void setHomeIcon() {
        ActionBar actionBar = getSupportActionBar();
        // The home icon is set only when there is an action bar with a themed context.
        if (actionBar != null && actionBar.getThemedContext() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            // The title is blanked because the name field already fills the toolbar.
            actionBar.setTitle("");
            // Zero elevation removes the shadow under the bar.
            actionBar.setElevation(0.0f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the up arrow never calls setResult, so the caller gets RESULT_CANCELED
        // and the edit is discarded.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
