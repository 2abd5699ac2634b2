package org.test.flashtest.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belviren.ChooserActivityEx;
import belviren.ResolverListAdapter;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileIntentUtils;

/** The HTML viewer offered by the in-app chooser for a web page, and the SWF viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class WebViewerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File file(String path, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Test
    public void webPageOpensInTheHtmlViewerPickedInTheChooser() throws Exception {
        File page = file("Download/page.html", "<html><body>hello</body></html>");
        // A browser on the device handles web pages too.
        ComponentName browserApp = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("text/html");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, filter);

        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openWithChooser(browser, page, false);
        ChooserActivityEx chooser = Robolectric.buildActivity(ChooserActivityEx.class,
                shadowOf(browser).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = chooser.findViewById(R.id.resolverListRv);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        int viewer = -1;
        for (int i = 0; i < 2; i++) {
            Intent target = ((ResolverListAdapter) list.getAdapter()).intentForPosition(i);
            if (LocalWebViewActivity.class.getName().equals(target.getComponent().getClassName())) viewer = i;
        }
        list.findViewHolderForAdapterPosition(viewer).itemView.performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        LocalWebViewActivity html = Robolectric.buildActivity(LocalWebViewActivity.class, started).setup().get();
        WebView web = html.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addressWithAPortTypedInTheBarLoadsAsAWebAddress() throws Exception {
        File page = file("Download/start.html", "<html><body>start</body></html>");
        LocalWebViewActivity html = Robolectric.buildActivity(LocalWebViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(page), RuntimeEnvironment.getApplication(), LocalWebViewActivity.class)).setup().get();
        WebView web = html.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        TextView bar = html.findViewById(R.id.browser_searchbar);
        bar.setText("localhost:8080/index.html");
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("http://localhost:8080/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void swfFileIsPlayedInTheFlashTemplate() throws Exception {
        File swf = file("Download/movie.swf", "FWS");
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openFlashViewer(browser, swf, false);
        SwfWebViewActivity player = Robolectric.buildActivity(SwfWebViewActivity.class,
                shadowOf(browser).getNextStartedActivity()).create().start().resume().get();
        WebView web = player.findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file://" + swf.getAbsolutePath()));
    }
}
