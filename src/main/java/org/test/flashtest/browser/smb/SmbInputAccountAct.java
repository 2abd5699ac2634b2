/*
 * Edits the SMB account held in SmbSelectAccountAct.selectedAccount. The form is filled from that
 * account, and Save validates the input, writes it back and stores it through SmbSettingDao. On
 * success the activity returns RESULT_OK with a "result" extra of true. The anonymous checkbox
 * blanks and locks the credential fields, and an empty server field is prefilled with the local
 * IPv4 network prefix. The scan button opens NetScanActivity; with no selected account the screen
 * closes at once.
 */
package org.test.flashtest.browser.smb;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import util.queue.NetworkUtil;
import app.bitmapcache.ViewerSettings;
import app.bellador.SmbSettingDao;

import java.net.InetAddress;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class SmbInputAccountAct extends MyAppCompatActivity implements View.OnClickListener {

    /**
     * Read from "extra_mode_type"; 1 makes an account with no user name and no password open in
     * anonymous mode.
     */
    private int modeType;
    private EditText serverAddrField;
    private EditText userNameField;
    private EditText passwordField;
    private Button ipScanButton;
    private Button saveButton;
    private Button cancelButton;
    private CheckBox anonymousCheck;

    @Override
    public void onClick(View v) {
        if (saveButton == v) {
            String serverAddr = serverAddrField.getText().toString();
            // A server address of only whitespace counts as empty. The user name is required
            // unless anonymous, and the password may be empty.
            if (TextUtils.isEmpty(serverAddr.trim())) {
                Toasts.showToastDuration(this, getString(R.string.ftp_input_server_addr), Toast.LENGTH_SHORT);
                serverAddrField.requestFocus();
                return;
            }
            String userName = userNameField.getText().toString();
            String password = passwordField.getText().toString();

            if (anonymousCheck.isChecked()) {
                // Anonymous discards anything typed in the credential fields.
                userName = "";
                password = "";
            } else {
                if (TextUtils.isEmpty(userName.trim())) {
                    Toasts.showToastDuration(this, getString(R.string.smb_input_userId), Toast.LENGTH_SHORT);
                    userNameField.requestFocus();
                    return;
                }
            }
            // The shared account object is changed before saving, so it keeps the new values even
            // when the save fails.
            SmbSelectAccountAct.selectedAccount.setName(serverAddr);
            SmbSelectAccountAct.selectedAccount.setUserName(userName);
            SmbSelectAccountAct.selectedAccount.setPassword(password);
            boolean r = false;
            SmbSettingDao dao = new SmbSettingDao(ImageViewerApp.fileIndex);
            r = dao.save(SmbSelectAccountAct.selectedAccount);
            if (r) {
                finishWithResult(true);
            } else {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                Toasts.showToastDuration(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
                finish();
            }

        } else if (cancelButton == v) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (ipScanButton == v) {
            startActivity(new Intent(this, NetScanActivity.class));
        } else if (anonymousCheck == v) {
            // setFocusable(false) also clears focus in touch mode, so re-enabling has to restore
            // both flags.
            if (anonymousCheck.isChecked()) {
                userNameField.setEnabled(false);
                userNameField.setFocusable(false);
                passwordField.setEnabled(false);
                passwordField.setFocusable(false);
            } else {
                userNameField.setEnabled(true);
                userNameField.setFocusable(true);
                userNameField.setFocusableInTouchMode(true);
                passwordField.setEnabled(true);
                passwordField.setFocusable(true);
                passwordField.setFocusableInTouchMode(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ViewerSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.smb_input_account);

        modeType = 0;
        if (getIntent() != null) {
            modeType = getIntent().getIntExtra("extra_mode_type", 0);
        }

        this.serverAddrField = (EditText) this.findViewById(R.id.addrServerEt);
        this.userNameField = (EditText) this.findViewById(R.id.nameEt);
        this.passwordField = (EditText) this.findViewById(R.id.passwordEt);

        this.saveButton = (Button) this.findViewById(R.id.saveBtn);
        this.cancelButton = (Button) this.findViewById(R.id.cancelBtn);
        this.ipScanButton = (Button) this.findViewById(R.id.ipScanBtn);

        this.anonymousCheck = (CheckBox) this.findViewById(R.id.anonymousChk);


        this.saveButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.ipScanButton.setOnClickListener(this);
        this.anonymousCheck.setOnClickListener(this);

        // Listeners are already set, but returning here keeps the rest of onCreate from reading a
        // null account.
        if (SmbSelectAccountAct.selectedAccount == null) {
            finish();
            return;
        }


        //input Mode Setting
        serverAddrField.setPrivateImeOptions("defaultInputmode=english;");
        userNameField.setPrivateImeOptions("defaultInputmode=english;");

        this.serverAddrField.setText(SmbSelectAccountAct.selectedAccount.getName());
        this.userNameField.setText(SmbSelectAccountAct.selectedAccount.getUserName());
        this.passwordField.setText(SmbSelectAccountAct.selectedAccount.getPassword());

        if (modeType == 1 && TextUtils.isEmpty(SmbSelectAccountAct.selectedAccount.getUserName()) && TextUtils.isEmpty(SmbSelectAccountAct.selectedAccount.getPassword())) {
            // performClick toggles the box and runs onClick, disabling the fields exactly as a
            // user tap would.
            anonymousCheck.performClick();//anonymous default
        }

        // For a host address a.b.c.d, lastIndexOf finds the last dot and the field becomes
        // "a.b.c.", with the cursor at the end for the last part. Addresses with no dot, or with a
        // dot at either end, are left out.
        if (TextUtils.isEmpty(this.serverAddrField.getText().toString())) {
            try {
                InetAddress owner = NetworkUtil.getLocalAddress(this);
                if (owner != null) {
                    String ip = owner.getHostAddress();
                    if (!TextUtils.isEmpty(ip)) {
                        int index = ip.lastIndexOf('.');
                        if (index > 0 && index + 1 < ip.length()) {
                            ip = ip.substring(0, index + 1);
                            this.serverAddrField.setText(ip);
                            this.serverAddrField.setSelection(this.serverAddrField.length());
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * The extra is stored under "result"; Save is the only caller in this activity and passes
     * true.
     */
    public void finishWithResult(boolean needReconnect) {
        Intent data = new Intent();
        data.putExtra("result", needReconnect);
        setResult(RESULT_OK, data);
        finish();
    }

}
