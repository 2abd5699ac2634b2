package org.ftp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.net.InetAddress;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import util.queue.NetworkUtil;

/**
 * The FTP server's screen: port, user name and password (none for anonymous access), a button
 * that starts or stops FTPServerService, and the address an FTP client on the same Wi-Fi opens.
 */
public class FTPServerControlActivity extends MyAppCompatActivity implements View.OnClickListener {
    private TextView statusText;
    private TextView addressText;
    private EditText portEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private Button startStopButton;
    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_server_activity);
        setTitle(R.string.ftp_server_title);
        statusText = findViewById(R.id.statusTv);
        addressText = findViewById(R.id.addressTv);
        portEdit = findViewById(R.id.portEt);
        userEdit = findViewById(R.id.nameEt);
        passwordEdit = findViewById(R.id.passwordEt);
        startStopButton = findViewById(R.id.startStopBtn);
        startStopButton.setOnClickListener(this);

        prefs = FTPServerService.getSettings(this);
        portEdit.setText(String.valueOf(prefs.getInt("port", FTPServerService.DEFAULT_PORT)));
        userEdit.setText(prefs.getString("username", ""));
        passwordEdit.setText(prefs.getString("password", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent service = new Intent(this, FTPServerService.class);
        if (FTPServerService.isRunning()) {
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
            prefs.edit().putInt("port", port).putString("username", userEdit.getText().toString().trim())
                    .putString("password", passwordEdit.getText().toString()).apply();
            ContextCompat.startForegroundService(this, service);
        }
        handler.postDelayed(this::updateViews, 500);
    }

    private void updateViews() {
        boolean running = FTPServerService.isRunning();
        statusText.setText(running ? R.string.ftp_server_running : R.string.ftp_server_stopped);
        startStopButton.setText(running ? R.string.http_server_stop : R.string.http_server_start);
        portEdit.setEnabled(!running);
        userEdit.setEnabled(!running);
        passwordEdit.setEnabled(!running);
        InetAddress address = NetworkUtil.getWifiAddress(this);
        if (address == null) {
            addressText.setText(R.string.wifi_not_enable);
        } else {
            int port = running ? FTPServerService.getPort() : prefs.getInt("port", FTPServerService.DEFAULT_PORT);
            addressText.setText("ftp://" + address.getHostAddress() + ":" + port);
        }
    }
}
