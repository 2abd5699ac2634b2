package com.renvanix;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import app.pribeno.PribeNoFragment;
import app.pribeno.ReceivedTransfersFragment;
import app.pribeno.TransferListener;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;

/**
 * The Wi-Fi transfer client screen: the client panel (PribeNoFragment) above the list of received
 * files.
 */
public class ClientActivity3 extends MyAppCompatActivity {

    /** where PribeNoFragment hands each file the client receives */
    public TransferListener receiveFragment;

    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_client_main);
        loadingView = findViewById(R.id.loadingPb);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.clientLayout, new PribeNoFragment())
                    .add(R.id.receivedLayout, new ReceivedTransfersFragment())
                    .commitNow();
        }
        receiveFragment = (TransferListener) fm.findFragmentById(R.id.receivedLayout);
    }

    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /** Received files are saved on the external storage: says so when it isn't there. */
    public void warnIfNoExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toasts.showToastDuration(this, getString(R.string.error_sdcard), 1);
        }
    }

    /** While connected the screen stays on, so a transfer isn't cut by sleep. */
    public void setBusy(boolean busy) {
        if (busy) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
