package com.renvanix;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import app.pribeno.PribeNoFragment;
import app.pribeno.ReceivedTransfersFragment;
import app.tcp.TcpConnection;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

import client.ClientListener;
import status.ServiceStateLog;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;

/**
 * The Wi-Fi transfer client screen: the client panel (PribeNoFragment) above the list of received
 * files. While connected it is ClientService's listener, and hands each event to the client panel
 * on the UI thread.
 */
public class ClientActivity3 extends MyAppCompatActivity implements ClientListener {

    /** where PribeNoFragment hands each file the client receives; redrawn as its progress moves */
    public ReceivedTransfersFragment receiveFragment;

    private View loadingView;

    private PribeNoFragment clientFragment;

    /** ClientService's state changes: started (2) makes this screen its listener; any refreshes the panel. */
    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2 && ClientService.getInstance() != null) {
                ClientService.getInstance().setListener(ClientActivity3.this);
            }
            if (clientFragment != null && !isFinishing()) {
                clientFragment.refreshStatus();
            }
        }
    };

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
        receiveFragment = (ReceivedTransfersFragment) fm.findFragmentById(R.id.receivedLayout);
        clientFragment = (PribeNoFragment) fm.findFragmentById(R.id.clientLayout);
        ServiceStateLog.register(stateHandler);
    }

    @Override
    protected void onDestroy() {
        ServiceStateLog.unregister(stateHandler);
        if (ClientService.getInstance() != null) {
            ClientService.getInstance().setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onStatus(String status) {
        runOnUiThread(() -> clientFragment.onStatusMessage(status, 0));
    }

    @Override
    public void onChatMessage(int cmdId, String sender, String message) {
        runOnUiThread(() -> clientFragment.addMessage(cmdId, sender, message));
    }

    @Override
    public void onJoinMessage(String sender, String nickname, String message) {
        runOnUiThread(() -> {
            clientFragment.addMessage(-1, sender, message);
            clientFragment.refreshStatus();
        });
    }

    @Override
    public void onDisconnected(TcpConnection connection) {
        runOnUiThread(() -> clientFragment.refreshStatus());
    }

    @Override
    public void onFileProgress(TransferEvent packet, long fileCount, long fileIndex, long fileSize, long received) {
        runOnUiThread(() -> {
            clientFragment.onDownloadProgress(packet, fileCount, fileIndex, fileSize, received);
            receiveFragment.refresh();
        });
    }

    @Override
    public void onFileChunkProgress(OutgoingPacket packet, long fileCount, long fileIndex, long fileSize, long sent) {
        runOnUiThread(() -> clientFragment.onUploadProgress(packet, fileCount, fileIndex, fileSize, sent));
    }

    @Override
    public void onTransferProgress(TransferEvent packet, int fileLength, int received, int percent) {
        runOnUiThread(() -> {
            clientFragment.onFileProgress(packet, fileLength, received, percent);
            receiveFragment.refresh();
        });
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
