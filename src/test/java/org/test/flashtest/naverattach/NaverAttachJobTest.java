package org.test.flashtest.naverattach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.dialog.ShareAppDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The share dialog's Naver mail button (offered in a Korean locale): the attachment screen opens
 * the mail site, and when the page asks for files its chooser gets the shared files, readable
 * through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class NaverAttachJobTest {

    @Test
    public void sharedFilesGoToTheMailPagesFileChooser() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ShareAppDialog(host, new ArrayList<>(Arrays.asList(report)), false).showDialog("Send", "");
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent attach = shadowOf(host).getNextStartedActivity();
        assertEquals(NaverAttachFileActivity.class.getName(), attach.getComponent().getClassName());

        NaverAttachFileActivity screen = Robolectric.buildActivity(NaverAttachFileActivity.class, attach).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        assertEquals("https://m.mail.naver.com", shadowOf(page).getLastLoadedUrl());
        Uri[][] chosen = new Uri[1][];
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, (ValueCallback<Uri[]>) uris -> chosen[0] = uris, null);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        assertEquals(1, chosen[0].length);
        try (InputStream in = screen.getContentResolver().openInputStream(chosen[0][0])) {
            byte[] bytes = new byte[64];
            int n = in.read(bytes);
            assertEquals("quarterly", new String(bytes, 0, n, StandardCharsets.UTF_8));
        }
    }
}
