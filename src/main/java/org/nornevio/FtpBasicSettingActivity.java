/*
 * Edits the address, port, user name, password, initial path and anonymous flag of the FTP server
 * held in the shared static bean FtpSelectServerActivity.currentServer, and saves that bean
 * through FtpServerDao. onCreate copies the bean into the fields. The save click validates the
 * address and port, writes the fields back into the same bean and persists it. After a successful
 * save, an enclosing FtpSettingTabActivity in add mode moves to tab 1; otherwise the setting
 * screen closes with a result. The anonymous checkbox disables the user and password fields, and
 * they are cleared on save.
 */
package org.nornevio;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import ftp.db.FtpServerDao;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

/**
 * 
 * Ftp 서버 기본 설정 액티비티 클래스
 *
 */
public class FtpBasicSettingActivity extends MyAppCompatActivity implements View.OnClickListener {
    /** 서버주소 표시 라벨 */
    private TextView addressLabel;
    /** 서버주소 입력 EditText */
    private EditText addressEdit;
    /** 서버포트 표시 라벨 */
    private TextView portLabel;
    /** 서버포트 입력 EditText */
    private EditText portEdit;
    /** 사용자명 표시 라벨 */
    private TextView nameLabel;
    /** 사용자명 입력 EditText */
    private EditText nameEdit;
    /** 비밀번호 표시 라벨 */
    private TextView passwordLabel;
    /** 비밀번호 입력 EditText */
    private EditText passwordEdit;
    /** 초기 접속 경로 표시 라벨 */
    private TextView pathLabel;
    /** 초기 접속 경로 입력 EditText */
    private EditText pathEdit;
    /** 저장 버튼 */
    private Button saveButton;
    /** 취소 버튼 */
    private Button cancelButton;
    /** 익명접속 체크 */
    private CheckBox anonymousCheckBox;

    /**
     * 설정 화면을 담고 있는 탭액피티비티 객체를 반환한다.
     *
     * @return  탭액피티비티 객체
     */
    private FtpSettingTabActivity getSettingTabActivity() {
        // Searches the full parent chain for the tab screen and returns null when this activity is
        // not hosted by one.
        Activity pActivity = getParent();
        if (pActivity != null) {
            while (pActivity != null) {
                if (pActivity instanceof FtpSettingTabActivity) {
                    return ((FtpSettingTabActivity) pActivity);
                }
                pActivity = pActivity.getParent();
            }
        }
        return null;
    }

    /**
     * 다음 설정 화면으로 이동한다.
     */
    private void goToNextTab() {
        // Does nothing when there is no tab host, so the activity then stays open.
        TabActivity pActivity = getSettingTabActivity();
        if (pActivity != null) {
            pActivity.getTabHost().setCurrentTab(1);
        }
    }

    /**
     * 액티비티를 종료한다.
     *
     * @param result
     */
    private void finishWithResult(boolean result) {
        // When hosted, the result is set on the tab host and the host is finished, so the caller
        // of the whole setting screen gets RESULT_OK and the boolean extra "result". Standalone,
        // this activity does the same for itself.
        Activity pActivity = getSettingTabActivity();
        if (pActivity != null) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            pActivity.setResult(RESULT_OK, intent);
            pActivity.finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (saveButton == v) {
            // The address is only tested for emptiness and is stored exactly as typed.
            String serverUrl = addressEdit.getText().toString();
            if (TextUtils.isEmpty(serverUrl)) {
                Toasts.showToastDuration(this, getString(R.string.ftp_input_server_addr), Toast.LENGTH_SHORT);
                addressEdit.requestFocus();
                return;
            }

            // An empty port field means the default 21. Text that parseInt rejects, such as "21a",
            // logs the exception, shows a toast, focuses the port field and aborts before the bean
            // is changed. Any accepted integer is stored, e.g. "2121" gives 2121.
            int serverPort = 21;
            String sport = portEdit.getText().toString().trim();
            if (sport.length() > 0) {
                try {
                    serverPort = Integer.parseInt(sport);
                } catch (NumberFormatException nfe) {
                    AppLog.logThrowable(nfe);
                    Toasts.showToastDuration(this, getString(R.string.ftp_input_server_port), Toast.LENGTH_SHORT);
                    portEdit.requestFocus();
                    return;
                }
            }

            String userName = nameEdit.getText().toString();
            String userPassword = passwordEdit.getText().toString();
            String initDirectory = pathEdit.getText().toString();

            // Anonymous login stores an empty name and password, discarding anything typed in the
            // disabled fields.
            if (anonymousCheckBox.isChecked()) {
                userName = "";
                userPassword = "";
            }

            // These setters change the shared bean that the advanced tab also edits. Each tab's
            // save therefore persists the other tab's changes made so far as well.
            FtpSelectServerActivity.currentServer.setAddress(serverUrl);
            FtpSelectServerActivity.currentServer.setPort(serverPort);
            FtpSelectServerActivity.currentServer.setUserName(userName);
            FtpSelectServerActivity.currentServer.setPassword(userPassword);
            FtpSelectServerActivity.currentServer.setInitialPath(initDirectory);
            FtpSelectServerActivity.currentServer.setAnonymous(anonymousCheckBox.isChecked());
            boolean res = new FtpServerDao(ImageViewerApp.bookmarkStore).save(FtpSelectServerActivity.currentServer);
            if (res) {
                // 신규 추가 모드인 경우 다음 탭화면으로 이동한다.
                FtpSettingTabActivity pActivity = getSettingTabActivity();
                // In add mode the user continues to the next tab after the first save. When
                // editing, or when there is no tab host, the screen closes with result true.
                if (pActivity != null && pActivity.isAddMode()) {
                    goToNextTab();
                } else {
                    finishWithResult(true);
                }
            } else {
                // On a failed save only this activity finishes, and no result is set.
                Toasts.showToastDuration(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
                finish();
            }
        } else if (cancelButton == v) {
            // The cancel result is set on this activity, not on the tab host.
            setResult(RESULT_CANCELED);
            finish();
        } else if (anonymousCheckBox == v) {
            // setFocusable(false) also clears focusable-in-touch-mode. Re-enabling must therefore
            // set it again, or the fields could not be focused by touch.
            if (anonymousCheckBox.isChecked()) {
                nameEdit.setEnabled(false);
                nameEdit.setFocusable(false);
                passwordEdit.setEnabled(false);
                passwordEdit.setFocusable(false);
            } else {
                nameEdit.setEnabled(true);
                nameEdit.setFocusable(true);
                nameEdit.setFocusableInTouchMode(true);
                passwordEdit.setEnabled(true);
                passwordEdit.setFocusable(true);
                passwordEdit.setFocusableInTouchMode(true);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the language setting to this activity after the superclass has handled the
        // change.
        FileIntentUtils.applyLanguage(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. appTheme 1 selects the black theme and 2 or 3 the white one; other values keep the
        // default.
        ViewerSettings viewerSettings = ViewerSettings.getInstance();
        int brightnessType = viewerSettings.appTheme;
        switch (brightnessType) {
        case 1:
            setTheme(R.style.AppCompat_NoActionBar_Black900);
            break;
        case 2:
        case 3:
            setTheme(R.style.AppCompat_NoActionBar_White);
            break;
        default:
            break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_basicsetting);

        addressLabel = (TextView) findViewById(R.id.addrServerTv);
        addressEdit = (EditText) findViewById(R.id.addrServerEt);
        portLabel = (TextView) findViewById(R.id.portServerTv);
        portEdit = (EditText) findViewById(R.id.portServerEt);
        nameLabel = (TextView) findViewById(R.id.nameTv);
        nameEdit = (EditText) findViewById(R.id.nameEt);
        passwordLabel = (TextView) findViewById(R.id.passwordTv);
        passwordEdit = (EditText) findViewById(R.id.passwordEt);
        pathLabel = (TextView) findViewById(R.id.pathTv);
        pathEdit = (EditText) findViewById(R.id.pathEt);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        anonymousCheckBox = (CheckBox) findViewById(R.id.anonymousChk);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        anonymousCheckBox.setOnClickListener(this);

        // 현재 설정 중인 서버 Bean 객체를 확인한다.
        if (FtpSelectServerActivity.currentServer == null) {
            // Returning here keeps the bean getters below from running on null; the listeners are
            // already attached.
            finish();
            return;
        }

        // 서버주소 입력 필드와 ID 입력 필드는 영어 자판으로 사용하도록 한다.
        addressEdit.setPrivateImeOptions("defaultInputmode=english;");
        nameEdit.setPrivateImeOptions("defaultInputmode=english;");

        // 기본 화면에 현재 설정에 지정되어 있는 데이터를 보여준다.
        addressEdit.setText(FtpSelectServerActivity.currentServer.getAddress());
        // Port 21 is left blank, and the save path turns a blank back into 21, so the default
        // round-trips. A stored 2121 is shown as "2121".
        if (FtpSelectServerActivity.currentServer.getPort() != 21) {
            portEdit.setText(String.valueOf(FtpSelectServerActivity.currentServer.getPort()));
        }
        nameEdit.setText(FtpSelectServerActivity.currentServer.getUserName());
        passwordEdit.setText(FtpSelectServerActivity.currentServer.getPassword());
        pathEdit.setText(FtpSelectServerActivity.currentServer.getInitialPath());
        anonymousCheckBox.setChecked(FtpSelectServerActivity.currentServer.isAnonymous());

        // setChecked does not call the click listener, so the disabled state for a stored
        // anonymous server is applied here directly.
        if (anonymousCheckBox.isChecked()) {
            nameEdit.setEnabled(false);
            nameEdit.setFocusable(false);
            passwordEdit.setEnabled(false);
            passwordEdit.setFocusable(false);
        }

        // getSupportActionBar can return null, so the bar is hidden only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

}
