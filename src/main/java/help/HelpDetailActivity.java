/*
 * Builds one help page from a JSON file named in the launching intent. onCreate reads the title,
 * JSON path and image folder, finishes if any is empty, then renderContents walks the file's
 * contents array and appends, in order, an image, a text block or a divider to content_layout for
 * each element. Images are resolved against the image folder and loaded asynchronously through the
 * shared ImageLoader with the options built in onCreate. A missing file or any parse error ends
 * the activity.
 */
package help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.dalvero.zipperplus.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class HelpDetailActivity extends MyActivity {
    /**
     * Folder against which image element names are resolved; imageOptions must be set before
     * renderContents, since addImage passes it to every load.
     */
    private String imageFolder;
    private DisplayImageOptions imageOptions;
    private LinearLayout contentLayout;

    private void addDivider(LinearLayout rootView) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        float density = dm.density;

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#dcdcdc"));
        // dp values become pixels with +0.5 rounding: at density 2.0 the margin is 16.5, truncated
        // to 16 px, and the height is 0.6*2+0.5 = 1.7, truncated to 1 px.
        int margin = (int) (8 * density + 0.5f);
        int height = (int) (0.6 * density + 0.5);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, height);
        params.setMargins(0, margin, 0, margin);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(params);
        lparams.gravity = Gravity.CENTER_VERTICAL;
        rootView.addView(divider, lparams);
    }

    private void addImage(LinearLayout rootView, Uri imageUri, int minHeight) {
        // Zero or negative min_height, including the 0 that optInt returns when the key is absent,
        // falls back to 50 dp; at density 3.0 that is 150 px.
        if (minHeight <= 0)
            minHeight = 50;
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        float density = dm.density;
        int dp50 = (int) (minHeight * density + 0.5f);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMinimumHeight(dp50);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_VERTICAL;
        rootView.addView(imageView, lparams);

        //load image
        int width = getResources().getDisplayMetrics().widthPixels;
        ImageSize iSize = new ImageSize(width, dp50);
        ImageLoader.getInstance().displayImage(imageUri.toString(), new ImageViewAware(imageView), imageOptions, iSize, null, null);
    }

    private void addText(LinearLayout rootView, String text) {
        int textColor = Color.parseColor("#6e6e6e");
        float density = this.getResources().getDisplayMetrics().density;

        TextView tv = new TextView(this);
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Newlines become <br/> because Html.fromHtml treats plain line breaks as whitespace; the
        // result is then scanned for web, email, phone and map links.
        String addResultTitle = StringUtils.replace(text, "\n", "<br/>");
        tv.setText(Html.fromHtml(addResultTitle));
        // Adds 2 dp of extra line spacing and a 10 dp left indent, both rounded to pixels.
        tv.setLineSpacing((int) (2 * density + 0.5f), 1.0f);
        tv.setPadding((int) (10 * density + 0.5f), 0, 0, 0);
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_VERTICAL;
        rootView.addView(tv, lparams);
    }

    private void bindViews() {
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    }

    private void renderContents(String jsonFilePath) {
        File jsonFile = new File(jsonFilePath);
        // A missing file closes the screen with no message.
        if (!jsonFile.exists()) {
            finish();
        } else {
            try {
                String content = readStream(new FileInputStream(jsonFile));
                JSONObject jsonObj = new JSONObject(content);
                JSONArray contents = jsonObj.getJSONArray("contents");
                for (int i = 0; i < contents.length(); i++) {
                    // Each element needs both type and content, even a divider, because getString
                    // throws when a key is absent; unknown types are skipped.
                    JSONObject contentObj = (JSONObject) contents.get(i);
                    String type = contentObj.getString("type");
                    String text = contentObj.getString("content");
                    int minHeight = contentObj.optInt("min_height");
                    if ("image".equals(type)) {
                        // Image names are trimmed and taken as relative to imageFolder.
                        File imageFile = new File(imageFolder, text.trim());
                        addImage(contentLayout, Uri.fromFile(imageFile), minHeight);
                    } else if ("text".equals(type)) {
                        addText(contentLayout, text);
                    } else if ("divider".equals(type)) {
                        addDivider(contentLayout);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_detail_activity);
        Intent intent = getIntent();
        // These defaults make the empty check below fail when there is no intent; imageFolder then
        // stays null and fails it as well.
        String pageTitle = "", filepath = "";
        if (intent != null) {
            pageTitle = intent.getStringExtra("extra_title");
            filepath = intent.getStringExtra("extra_json_fiepath");
            imageFolder = intent.getStringExtra("extra_image_folder_path");
        }
        if (TextUtils.isEmpty(pageTitle) || TextUtils.isEmpty(filepath) || TextUtils.isEmpty(imageFolder)) {
            finish();
        } else {
            // Images are cached in memory, decoded as RGB_565 (2 bytes per pixel instead of 4) and
            // scaled down by whole-number sample sizes.
            imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
            bindViews();
            renderContents(filepath);
            setTitle(pageTitle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the shared loader's pending display tasks; any error from it is only logged.
            ImageLoader.getInstance().stop();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Same UTF-8 read as the help list uses: the stream is closed in finally, and null gives an
     * empty string.
     */
    public String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
}
