/*
 * Lets the user pick a document tree with the system folder picker and saves its URI once a test
 * file can be written into it. Tapping OK launches ACTION_OPEN_DOCUMENT_TREE with request code 42.
 * onActivityResult then takes persistable read and write permission and logs every persisted
 * grant. It probes the tree by creating and deleting a temporary file. The picked URI goes into
 * both the "otg_doc_tree_uri" preference and the static OtgFileUtils.treeUri. Both are cleared
 * first, so a failed probe leaves them empty.
 */
package org.test.flashtest.util.otg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Method;
import java.util.List;

import app.otg.OtgFileUtils;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class OTGFileActivity extends MyActivity implements View.OnClickListener {

    private final String TAG = "OTGFileActivity";
    private TextView infoView;

    private Button okButton;
    private Button cancelButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result from the picker launched in onClick is handled. If the picker
        // is cancelled, this method does nothing and the screen stays open, so the user can try
        // again or press Cancel.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, intent.getData());
            if (documentFile != null) {
                // The stored URI is cleared in both places before probing. If the probe below
                // fails or throws, no earlier or unverified URI remains.
                AppPrefs.putStringPref(this, "otg_doc_tree_uri", "");
                OtgFileUtils.treeUri = "";
                ContentResolver contentResolver = getContentResolver();
                Class<?> cr = contentResolver.getClass();

                // Both read and write are requested because the probe below creates and deletes a
                // file in the tree.
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                try {
                    // Reflection keeps the persistable permission calls off older API levels
                    Method m = cr.getMethod("takePersistableUriPermission", Uri.class, int.class);
                    m.invoke(contentResolver, intent.getData(), takeFlags);
                    m = cr.getMethod("getPersistedUriPermissions");
                    // The list holds every grant the app keeps, not only this one. Each entry's
                    // getUri is also reached by reflection, and its path is only logged.
                    List persistedList = (List) m.invoke(contentResolver);
                    if (persistedList != null && persistedList.size() > 0) {
                        for (int i = 0; i < persistedList.size(); i++) {
                            m = persistedList.get(i).getClass().getMethod("getUri");
                            AppLog.logDebug(TAG, ((Uri) m.invoke(persistedList.get(i))).getPath());
                        }
                    }

                    // Only keep the tree uri if a file can actually be written into it
                    if (documentFile.isDirectory()) {
                        // The current time in the name, as in __<millis>__.tmp, makes a clash with
                        // an existing file unlikely. A null, missing or non-file result skips
                        // saving.
                        DocumentFile tmpFile = documentFile.createFile("text/plain", "__" + System.currentTimeMillis() + "__.tmp");
                        if (tmpFile != null && tmpFile.exists() && tmpFile.isFile()) {
                            Uri docUri = tmpFile.getUri();
                            String rootUri = Uri.decode(docUri.toString());
                            String path = docUri.getPath();
                            // Uri.decode turns an encoded %3A back into ':' so that lastIndexOf
                            // can find it. The value saved is the picked tree URI, not this
                            // prefix.
                            int colonIndex = rootUri.lastIndexOf(':');
                            if (colonIndex > 0) {
                                String treeUriStr = rootUri.substring(0, colonIndex);
                                if (!TextUtils.isEmpty(treeUriStr)) {
                                    AppPrefs.putStringPref(this, "otg_doc_tree_uri", intent.getData().toString());
                                    OtgFileUtils.treeUri = intent.getData().toString();
                                }
                            }
                            // The probe file is removed whether or not the URI was saved.
                            tmpFile.delete();
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            // Reached for every OK result, including a null DocumentFile or an exception caught
            // above.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The persistable flag lets the returned URI be passed to
                // takePersistableUriPermission.
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, 42);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (StringUtils.isNotEmpty(e.getMessage()))
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                finish();
            }
        } else if (v == cancelButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otg_file_act);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        infoView = (TextView) findViewById(R.id.infoTv);
        infoView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

            }
        }, 100);

    }

}
