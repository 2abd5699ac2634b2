package org.jalvovia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.net.InetAddress;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import util.queue.NetworkUtil;

/**
 * The web file server's screen: its port and whether the screen stays awake, a button that
 * starts or stops HttpServerService, and the address to open in a web browser on the same Wi-Fi.
 */
public class HttpServerActivity extends MyAppCompatActivity implements View.OnClickListener {
    public static final String TAG = "HttpServer";

    private TextView statusText;
    private TextView addressText;
    private EditText portEdit;
    private CheckBox stayAwakeCheck;
    private Button startStopButton;
    private SharedPreferences prefs;

    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            updateViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.http_server_activity);
        setTitle(R.string.http_server_title);
        statusText = findViewById(R.id.statusTv);
        addressText = findViewById(R.id.addressTv);
        portEdit = findViewById(R.id.portEt);
        stayAwakeCheck = findViewById(R.id.stayAwakeChk);
        startStopButton = findViewById(R.id.startStopBtn);
        startStopButton.setOnClickListener(this);

        prefs = getSharedPreferences(ServerConfig.getScheme(), ServerConfig.getCounter());
        portEdit.setText(String.valueOf(prefs.getInt("portNum", ServerConfig.getPort())));
        stayAwakeCheck.setChecked(prefs.getBoolean("stayAwake", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkNameUtil.register(stateHandler);
        updateViews();
    }

    @Override
    protected void onPause() {
        SdkNameUtil.unregister(stateHandler);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Intent service = new Intent(this, HttpServerService.class);
        if (HttpServerService.isRunning()) {
            stopService(service);
        } else {
            int port;
            try {
                port = Integer.parseInt(portEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                port = 0;
            }
            if (port <= 0 || port > 65535) {
                portEdit.setError(getString(R.string.ftp_input_server_port));
                return;
            }
            prefs.edit().putInt("portNum", port).putBoolean("stayAwake", stayAwakeCheck.isChecked())
                    .putBoolean("allowWifi", true).apply();
            ContextCompat.startForegroundService(this, service);
        }
        stateHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void updateViews() {
        boolean running = HttpServerService.isRunning();
        statusText.setText(running ? R.string.http_server_running : R.string.http_server_stopped);
        startStopButton.setText(running ? R.string.http_server_stop : R.string.http_server_start);
        portEdit.setEnabled(!running);
        stayAwakeCheck.setEnabled(!running);
        InetAddress address = NetworkUtil.getWifiAddress(this);
        if (address == null) {
            addressText.setText(R.string.wifi_not_enable);
        } else {
            int port = running ? HttpServerService.getPort() : prefs.getInt("portNum", ServerConfig.getPort());
            addressText.setText("http://" + address.getHostAddress() + ":" + port);
        }
    }
}
