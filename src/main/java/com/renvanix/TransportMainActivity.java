/*
 * Entry screen that lets the user choose server or client mode; it opens ServerActivity3 or
 * ClientActivity3 and finishes itself. On create it applies the theme, binds the two buttons, then
 * prepares the transfer folder from preferences. On first launch it shows the tutorial once; on
 * later launches it jumps straight to the screen of whichever service is still running. On destroy
 * it stops ImageLoader, and configuration changes reapply the language.
 */
package com.renvanix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renvanix.tutorial.TutorialActivity;

import transfer.TransportPaths;

import app.bitmapcache.ViewerSettings;

import java.io.File;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

public class TransportMainActivity extends MyActivity implements View.OnClickListener {
    private TextView serverButton;
    private TextView clientButton;

    private void bindViews() {
        this.serverButton = findViewById(R.id.serverBtn);
        this.clientButton = findViewById(R.id.clientBtn);
        this.serverButton.setOnClickListener(this);
        this.clientButton.setOnClickListener(this);
    }

    private void initAppState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty preference leaves the existing TransportPaths.transportDir in place.
        String dir = prefs.getString("pref_download_root_dir", "");
        if(!TextUtils.isEmpty(dir)) {
            TransportPaths.transportDir = dir;
        }

        // A folder that cannot be created or marked is only logged; the screen still opens.
        try {
            File downloadDirFile = new File(TransportPaths.transportDir);
            downloadDirFile.mkdirs();
            FileIntentUtils.createNoMediaFile(downloadDirFile);
        }
        catch(Exception e) {
            AppLog.logThrowable(e);
        }

        // The flag is written right after the tutorial starts, so it is shown once. On that first
        // launch the jump to a running service is skipped.
        boolean launchedTutorial = prefs.getBoolean("pref_launched_tutorial_act", false);
        if(!launchedTutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_launched_tutorial_act", true);
            editor.apply();
        } else {
            // The server is checked first, so if both services are running, the server screen
            // wins.
            if(ServerService.isRunning()) {
                startActivity(new Intent(this, ServerActivity3.class));
                finish();
            }
            else if(ClientService.isRunning()) {
                startActivity(new Intent(this, ClientActivity3.class));
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        if(serverButton == v) {
            i = new Intent(this, ServerActivity3.class);
            startActivity(i);
            finish();
        }
        else if(clientButton == v) {
            i = new Intent(this, ClientActivity3.class);
            startActivity(i);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate to take effect for this window.
        ViewerSettings settings = ViewerSettings.getInstance();
        if(settings.appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_main);

        bindViews();
        initAppState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the shared ImageLoader here is wrapped so that a failure is only logged and
        // does not break teardown.
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.stop();
        }
        catch(Exception e) {
            AppLog.logThrowable(e);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

}
