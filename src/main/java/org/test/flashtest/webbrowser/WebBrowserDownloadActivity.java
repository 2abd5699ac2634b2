/*
 * Presents an incoming file URI with two buttons: one opens the file inside the ScrollMain
 * browser, the other shows its folder. onResume turns the buttons on only for the "file" scheme,
 * shows the path, and clicks the open-file button itself when the path is an existing regular
 * file. Each click, successful or not, finishes the activity.
 */
package org.test.flashtest.webbrowser;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;

public class WebBrowserDownloadActivity extends MyAppCompatActivity implements View.OnClickListener {
    private final String logTag = WebBrowserDownloadActivity.class.getSimpleName();
    private TextView messageView;
    private TextView openFileButton, openFolderButton;

    /**
     * A directory becomes its own root, and anything else uses its parent. The entry's name goes
     * in "lauchfile" so the browser opens it.
     */
    private void openFileWithBrowser(File f) {
        String root = null;
        if (f.isDirectory()) {
            root = f.getAbsolutePath();
        } else {
            root = f.getParent();
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScrollMain.class);
        intent.putExtra("startpath", root);
        intent.putExtra("browserroot", root);
        intent.putExtra("lauchfile", f.getName());
        startActivity(intent);
    }

    /**
     * getParent works on the path text, so a missing file still yields its folder. For example, a
     * missing /sdcard/Download/a.zip gives /sdcard/Download.
     */
    private void openFolder(File dir) {
        String root = null;
        if (dir.isDirectory()) {
            root = dir.getAbsolutePath();
        } else {
            root = dir.getParent();
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScrollMain.class);
        // set the initial root path
        intent.putExtra("startpath", root);
        // set the root path
        intent.putExtra("browserroot", root);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        try {
            if (openFileButton == v) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    String path = uri.getPath();
                    File f = new File(path);
                    if (f.exists()) {
                        openFileWithBrowser(f);
                    } else {
                        openFolder(f);
                    }
                }
            } else if (openFolderButton == v) {
                Uri uri = getIntent().getData();
                String path = uri.getPath();
                File f = new File(path);
                if (f.exists()) {
                    openFolder(f);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // Finishing in the finally block closes the activity after every click, including one
            // that threw.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 언어설정에 따른 화면 표시등을 맞춘다.
        FileIntentUtils.applyLanguage(WebBrowserDownloadActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        } else {
            setTitle("");
        }
        setContentView(R.layout.webbrowser_download);
        messageView = (TextView) findViewById(R.id.messageTitle);
        openFileButton = (TextView) findViewById(R.id.btn_open_file);
        openFolderButton = (TextView) findViewById(R.id.btn_display_directory);

        // The message and button labels are set from code.
        String s = getString(R.string.file_opens);
        messageView.setText(s);
        openFileButton.setText(getString(R.string.file_info_file));
        openFolderButton.setText(getString(R.string.file_info_folder));

        openFileButton.setOnClickListener(this);
        openFolderButton.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Disabled on every resume, and re-enabled below only for a "file" URI. A missing URI
            // throws at getPath, which is logged and leaves them disabled.
            openFileButton.setEnabled(false);
            openFolderButton.setEnabled(false);
            Intent intent = getIntent();
            String type = intent.getType();
            AppLog.logDebug(logTag, "intent type:" + type);
            Uri uri = intent.getData();
            String uriPath = uri.getPath();
            String scheme = uri.getScheme();
            String action = intent.getAction();
            // Replaces the scheme with the intent's own, which is taken from the same data URI.
            scheme = intent.getScheme();
            AppLog.logDebug(logTag, action);
            AppLog.logDebug(logTag, scheme);
            Set<String> categories = intent.getCategories();
            // Any category makes the activity log the first one and finish without offering the
            // buttons.
            if (categories != null) {
                Iterator<String> it = categories.iterator();
                while (it.hasNext()) {
                    String category = it.next();
                    AppLog.logDebug(logTag, "category:" + category);
                    break;
                }
                finish();
            } else {
                AppLog.logDebug(logTag, "intent data:" + uri);
                AppLog.logDebug(logTag, "intent data host:" + uri.getHost());
                AppLog.logDebug(logTag, "intent data path:" + uriPath);
                AppLog.logDebug(logTag, "intent data authority:" + uri.getAuthority());

                // Any other scheme leaves the buttons disabled and the activity open.
                if ("file".equals(scheme)) {
                    openFolderButton.setEnabled(true);
                    openFileButton.setEnabled(true);
                    String s = getString(R.string.file_opens);
                    messageView.setText(s + "\n" + uriPath);
                    if (StringUtils.isNotEmpty(uriPath)) {
                        File f = new File(uriPath);
                        if (f.exists() && f.isFile()) {
                            // Goes through onClick, so an existing regular file opens in the
                            // browser at once and the activity finishes.
                            openFileButton.performClick();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
