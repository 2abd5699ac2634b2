/*
 * Lets the user pick the character encoding for the FTP server being edited and saves it. The
 * server is held in the shared static bean FtpSelectServerActivity.currentServer, and FtpServerDao
 * persists it. onCreate fills the encoding spinner from the ftpencoding string array and
 * preselects the entry whose text contains the stored encoding. The connect-mode and send-mode
 * rows are hidden. On save, the text inside the selected entry's parentheses becomes the encoding,
 * the whole bean is persisted, and either this activity or its enclosing FtpSettingTabActivity
 * closes with a result.
 */
package org.nornevio;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import ftp.db.FtpServerDao;

import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * 
 * Ftp 서버 고급 설정 액티비티 클래스
 *
 */
public class FtpAdavancedSettingActivity extends MyAppCompatActivity implements View.OnClickListener {
    /** 인코딩 표시 문자 배열 */
    private String[] encodingNames;
    /** 접속 모드 문자 배열 */
    private String[] connectModes;

    /** 인코딩 표시 라벨 */
    private TextView encodingLabel;
    /** 인코딩 선택 스핀 */
    private Spinner encodingSpinner;
    /** 접속 모드 표시 라벨 */
    private TextView connectModeLabel;
    /** 접속 모드 선택 스핀 */
    private Spinner connectModeSpinner;
    /** 전송 모드 표시 라벨 */
    private TextView sendModeLabel;
    /** 전송 모드 선택 스핀 */
    private Spinner sendModeSpinner;
    /** 저장 버튼 */
    private Button saveButton;
    /** 취소 버튼 */
    private Button cancelButton;

    /**
     * 설정 화면을 담고 있는 탭액피티비티 객체를 반환한다.
     *
     * @return  탭액피티비티 객체
     */
    private FtpSettingTabActivity getSettingTabActivity() {
        // Walks up the whole getParent() chain, so the tab screen is found even through
        // intermediate parents. It returns null when the activity runs on its own, and each caller
        // then falls back to acting on this activity.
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
     * 액티비티를 종료한다.
     *
     * @param result
     */
    private void finishWithResult(boolean result) {
        // When hosted, the result goes to the tab host and the host is finished, so the whole
        // setting screen closes and its caller gets RESULT_OK with the boolean extra "result".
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
            // The address is entered on the basic settings screen. Without one, nothing is saved,
            // a toast asks for the basic settings and the tab host is switched to tab 0.
            if (TextUtils.isEmpty(FtpSelectServerActivity.currentServer.getAddress())) {
                Toasts.showToastDuration(this, getString(R.string.ftp_input_basic_setting), Toast.LENGTH_SHORT);
                TabActivity pActivity = getSettingTabActivity();
                if (pActivity != null) {
                    pActivity.getTabHost().setCurrentTab(0);
                }
                return;
            }

            String encoding = (String) encodingSpinner.getSelectedItem();
            // A null or empty selection keeps the bean's previous encoding, but the bean is still
            // saved.
            if (encoding != null && encoding.length() > 0) {
                // Keeps only the text between the first '(' and the first ')'. For example,
                // "Unicode (UTF-8)" gives sp 8 and ep 14, so the value is "UTF-8". An entry with
                // no parentheses, with '(' at index 0, or with nothing between them is stored
                // whole.
                int sp = encoding.indexOf('(');
                int ep = encoding.indexOf(')');
                if (sp > 0 && ep > sp + 1) {
                    encoding = encoding.substring(sp + 1, ep);
                }
                FtpSelectServerActivity.currentServer.setEncoding(encoding);
            }
            // Persists the entire shared bean, including whatever the basic tab has set on it. If
            // this returns false, a toast is shown and only this activity finishes, with no result
            // set.
            boolean res = new FtpServerDao(ImageViewerApp.bookmarkStore).save(FtpSelectServerActivity.currentServer);
            if (res) {
                finishWithResult(true);
            } else {
                Toasts.showToastDuration(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
                finish();
            }
        } else if (cancelButton == v) {
            // Cancel reports RESULT_CANCELED on this activity itself, not on the tab host.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the superclass handles the change, the language setting is applied to this
        // activity again.
        FileIntentUtils.applyLanguage(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. appTheme 1 selects the black theme and 2 or 3 the white one. Any other value keeps
        // the default theme.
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
        setContentView(R.layout.ftp_advancedsetting);

        // The connect modes are fixed, and the spinner built from them is hidden below; its
        // selection is never read.
        String[] tmp = { "Manual", "Basic" };
        connectModes = tmp;

        encodingNames = getResources().getStringArray(R.array.ftpencoding);

        // Get reference of widgets from XML layout
        encodingLabel = (TextView) findViewById(R.id.encodingTv);
        encodingSpinner = (Spinner) findViewById(R.id.encodingSpn);
        connectModeLabel = (TextView) findViewById(R.id.connectModeTv);
        connectModeSpinner = (Spinner) findViewById(R.id.connectModeSpn);
        sendModeLabel = (TextView) findViewById(R.id.sendModeTv);
        sendModeSpinner = (Spinner) findViewById(R.id.sendModeSpn);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 현재 설정 중인 서버 Bean 객체를 확인한다.
        if (FtpSelectServerActivity.currentServer == null) {
            // Without a bean there is nothing to show or save. Returning here also keeps
            // getEncoding below from being called on null.
            finish();
            return;
        }

        // 인코딩 선택 스핀에 문자 배열을 설정한다.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Arrays.asList(encodingNames));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(adapter);
        // 인코딩 선택 스핀에 설정된 문자와 일치하는 항목을 선택한다.
        String encoding = FtpSelectServerActivity.currentServer.getEncoding();
        getSettingTabActivity();
        // Matching ignores case and uses substrings, so a stored "UTF-8" finds "Unicode (UTF-8)".
        // The first containing entry wins, and with no match index 0 is selected.
        if (StringUtils.isNotEmpty(encoding)) {
            encoding = encoding.toLowerCase();
            int sel = 0;
            for (int i=0; i<encodingNames.length; i++) {
                if (encodingNames[i].toLowerCase().contains(encoding)) {
                    sel = i;
                    break;
                }
            }
            encodingSpinner.setSelection(sel);
        }

        // 접속 모드 선택 스핀에 문자 배열을 설정한다.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Arrays.asList(connectModes));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectModeSpinner.setAdapter(adapter);
        connectModeSpinner.setSelection(0);

        // Both mode rows are hidden and the send-mode spinner never gets an adapter, so encoding
        // is the only value this screen changes.
        connectModeLabel.setVisibility(View.GONE);
        connectModeSpinner.setVisibility(View.GONE);
        sendModeLabel.setVisibility(View.GONE);
        sendModeSpinner.setVisibility(View.GONE);

        // getSupportActionBar can return null, so the bar is hidden only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

}
