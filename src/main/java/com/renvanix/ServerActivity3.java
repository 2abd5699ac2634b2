package com.renvanix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import app.transfer.ReceivedFileListFragment;
import app.transfer.WifiServerFragment;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

import com.renvanix.serverfrag.ServerUIHandler;

import listener.ServerListener;
import net.valroza.ClientConnection;
import status.ServiceStateLog;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

/**
 * The Wi-Fi transfer server screen: the server panel (WifiServerFragment) above the list of
 * received files. While the server runs this screen is the service's listener, and hands each
 * event to the panel on the UI thread.
 */
public class ServerActivity3 extends MyAppCompatActivity implements ServerListener {

    /** where the server panel hands each file it receives */
    public ReceivedFileListFragment receiveFragment;

    private WifiServerFragment serverFragment;
    private ServerUIHandler uiHandler;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_server_main);
        loadingView = findViewById(R.id.loadingPb);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.serverLayout, new WifiServerFragment())
                    .add(R.id.receivedLayout, new ReceivedFileListFragment())
                    .commitNow();
        }
        serverFragment = (WifiServerFragment) fm.findFragmentById(R.id.serverLayout);
        receiveFragment = (ReceivedFileListFragment) fm.findFragmentById(R.id.receivedLayout);

        uiHandler = new ServerUIHandler(this);
        ServiceStateLog.register(uiHandler);
    }

    @Override
    protected void onDestroy() {
        ServiceStateLog.unregister(uiHandler);
        if (ServerService.getInstance() != null) {
            ServerService.getInstance().setListener(null);
        }
        super.onDestroy();
    }

    /** Refreshes the server panel from the service's state. */
    public void updateUi() {
        if (serverFragment != null) {
            serverFragment.refreshStatus();
        }
    }

    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /** The access key under the title while the server runs. */
    public void setSubtitleText(String text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(text);
        }
    }

    /** While a client is connected the screen stays on, so a transfer isn't cut by sleep. */
    public void setLoadingState(boolean busy) {
        if (busy) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Received files are saved on the external storage: says so when it isn't there. */
    public void warnIfNoExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toasts.showToastDuration(this, getString(R.string.error_sdcard), 1);
        }
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void log(String s) {
        AppLog.logDebug("WifiRecv", s);
    }

    @Override
    public void onClientReady(final ClientConnection client) {
        runOnUiThread(() -> serverFragment.onConnectStart(client));
    }

    @Override
    public void onClientConnected(final ClientConnection client) {
        runOnUiThread(() -> {
            serverFragment.onClientConnected(client);
            setLoadingState(true);
        });
    }

    @Override
    public void onClientDisconnected(final ClientConnection client) {
        runOnUiThread(() -> {
            serverFragment.onConnectEnd(client);
            setLoadingState(false);
            updateUi();
        });
    }

    @Override
    public void removeClient(ClientConnection client) {
        if (ServerService.getInstance() != null) {
            ServerService.getInstance().removeClient(client);
        }
    }

    @Override
    public void onServerMessage(final int cmdId, final String sender, final String message) {
        runOnUiThread(() -> serverFragment.addMessage(cmdId, sender, message));
    }

    @Override
    public void onTransferStatus(final TransferEvent event, final int fileLength, final int received, final int percent) {
        runOnUiThread(() -> serverFragment.updateProgress(event, fileLength, received, percent));
    }

    @Override
    public void onUploadProgress(final TransferEvent event, final long fileCount, final long fileIndex, final long fileSize, final long received) {
        runOnUiThread(() -> serverFragment.updateDownload(event, fileCount, fileIndex, fileSize, received));
    }

    @Override
    public void onDownloadProgress(final OutgoingPacket request, final long fileCount, final long fileIndex, final long fileSize, final long sent) {
        runOnUiThread(() -> serverFragment.updateUpload(request, fileCount, fileIndex, fileSize, sent));
    }

    @Override
    public Context getContext() {
        return this;
    }
}
