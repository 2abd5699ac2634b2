/*
 * Screen where the user picks one of four themes and an icon pack, then continues to
 * StartPageActivity. Four clickable rows each check their own radio button through
 * checkThemeButton, which unchecks the other three, so at most one theme is checked at a time; the
 * dark row is clicked on create to preselect it. The OK button calls saveTheme, which writes both
 * the in-memory ViewerSettings values and the stored preferences before opening the start page.
 */
package org.test.flashtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.Toasts;

public class PickThemeActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup darkThemeLayout;
    private ViewGroup moreDarkThemeLayout;
    private ViewGroup light1ThemeLayout;
    private ViewGroup light2ThemeLayout;
    private RadioButton darkRb;
    private RadioButton moreDarkRb;
    private RadioButton lightRb;
    private RadioButton light2Rb;

    /**
     * Read only when saving, from its checked radio id.
     */
    private RadioGroup appIconPackRg;

    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_theme_activity);

        darkThemeLayout = (ViewGroup) findViewById(R.id.darkThemeLayout);
        moreDarkThemeLayout = (ViewGroup) findViewById(R.id.moreDarkThemeLayout);
        light1ThemeLayout = (ViewGroup) findViewById(R.id.light1ThemeLayout);
        light2ThemeLayout = (ViewGroup) findViewById(R.id.light2ThemeLayout);
        darkRb = (RadioButton) findViewById(R.id.darkRb);
        moreDarkRb = (RadioButton) findViewById(R.id.moreDarkRb);
        lightRb = (RadioButton) findViewById(R.id.lightRb);
        light2Rb = (RadioButton) findViewById(R.id.light2Rb);
        appIconPackRg = (RadioGroup) findViewById(R.id.appIconPackRg);
        okButton = (Button) findViewById(R.id.okBtn);

        darkThemeLayout.setOnClickListener(this);
        moreDarkThemeLayout.setOnClickListener(this);
        light1ThemeLayout.setOnClickListener(this);
        light2ThemeLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Simulated click so the dark theme starts checked, which means saveTheme finds a theme
        // checked unless the user changes nothing else.
        darkThemeLayout.performClick();
        Toasts.showResToast(this, R.string.pref_select_theme);
    }

    @Override
    public void onBackPressed() {
        // Back still finishes through super, yet opens the start page, so leaving here continues
        // into the app without this screen saving anything.
        super.onBackPressed();
        Intent intent = new Intent(this, StartPageActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (darkThemeLayout == v) {
            checkThemeButton(darkRb);
        } else if (moreDarkThemeLayout == v) {
            checkThemeButton(moreDarkRb);
        } else if (light1ThemeLayout == v) {
            checkThemeButton(lightRb);
        } else if (light2ThemeLayout == v) {
            checkThemeButton(light2Rb);
        } else if (okButton == v) {
            saveTheme();
        }
    }

    private void checkThemeButton(RadioButton rb) {
        // The four radio buttons are not kept exclusive by a group, so this clears all four and
        // then checks the chosen one.
        darkRb.setChecked(false);
        moreDarkRb.setChecked(false);
        lightRb.setChecked(false);
        light2Rb.setChecked(false);
        rb.setChecked(true);
    }

    /**
     * Theme codes: 0 dark, 1 more dark, 2 light, 3 light2. Each is kept both in
     * ViewerSettings.appTheme and as a string in APP_THEME. ScrollMain treats 2 and 3 as light.
     * With no theme checked, nothing is saved and the screen stays open.
     */
    private void saveTheme() {
        if (darkRb.isChecked()) {
            ViewerSettings.getInstance().appTheme = 0;
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_THEME", String.valueOf(0));
        } else if (moreDarkRb.isChecked()) {
            ViewerSettings.getInstance().appTheme = 1;
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_THEME", String.valueOf(1));
        } else if (lightRb.isChecked()) {
            ViewerSettings.getInstance().appTheme = 2;
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_THEME", String.valueOf(2));
        } else if (light2Rb.isChecked()) {
            ViewerSettings.getInstance().appTheme = 3;
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_THEME", String.valueOf(3));
        } else {
            return;
        }

        // With no icon pack checked (-1), APP_ICON_PACK and altIconPack stay unchanged, but
        // navigation still happens.
        int checkedId = appIconPackRg.getCheckedRadioButtonId();
        // Ids from the icon pack group map to "0" with altIconPack false and "1" with altIconPack
        // true.
        if (checkedId == R.id.oldRb) {
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_ICON_PACK", "0");
            ViewerSettings.getInstance().altIconPack = false;
        } else if (checkedId == R.id.newRb) {
            AppPrefs.putStringPref(PickThemeActivity.this, "APP_ICON_PACK", "1");
            ViewerSettings.getInstance().altIconPack = true;
        }

        Intent intent = new Intent(this, StartPageActivity.class);
        startActivity(intent);
        // Finishing after the start page is launched removes this screen from the back stack.
        finish();
    }

}
