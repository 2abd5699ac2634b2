package org.test.flashtest.fingerpainter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;

import app.settings.AppPaths;

/**
 * The finger painter's paintings, newest first. A painting is three files named by its id: its
 * settings (shared preferences), its picture in the paint folder and its background picture in
 * the background folder. Tapping one opens it in FingerPaint, "New" starts another, a long press
 * deletes one.
 */
public class FingerPaintListActivity extends MyAppCompatActivity {

    private static final String PICTURE_SUFFIX = ".png";
    private static final String BACK_SUFFIX = "_back.jpg";

    private GridView gridView;
    private TextView emptyView;
    private final ArrayList<File> paintings = new ArrayList<File>();
    private PaintingAdapter adapter;

    /** Folder of the paintings' pictures. */
    public static File getPaintDir() {
        return new File(AppPaths.fingerPaintWorkDir);
    }

    /** Folder of the paintings' background pictures. */
    public static File getBackImageDir() {
        return new File(AppPaths.fingerPaintBackDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paint_list_activity);
        setTitle(R.string.finger_painter);

        gridView = (GridView) findViewById(R.id.paintGrid);
        emptyView = (TextView) findViewById(R.id.emptyTv);
        gridView.setEmptyView(emptyView);
        adapter = new PaintingAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPainting(paintingId(paintings.get(position)));
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(paintings.get(position));
                return true;
            }
        });
        findViewById(R.id.newPaintBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPainting("paint_" + System.currentTimeMillis());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPaintings();
    }

    private static String paintingId(File picture) {
        String name = picture.getName();
        return name.substring(0, name.length() - PICTURE_SUFFIX.length());
    }

    private void openPainting(String id) {
        Intent intent = new Intent(this, FingerPaint.class);
        intent.putExtra("pref_filename", id);
        intent.putExtra("work_filename", id + PICTURE_SUFFIX);
        intent.putExtra("back_img_filename", id + BACK_SUFFIX);
        startActivityForResult(intent, 1);
    }

    private void loadPaintings() {
        paintings.clear();
        File[] files = getPaintDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(PICTURE_SUFFIX)) {
                    paintings.add(f);
                }
            }
        }
        File[] sorted = paintings.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        paintings.clear();
        paintings.addAll(Arrays.asList(sorted));
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final File picture) {
        new RoundCornerAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(picture.getName())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePainting(picture);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deletePainting(File picture) {
        String id = paintingId(picture);
        picture.delete();
        new File(getBackImageDir(), id + BACK_SUFFIX).delete();
        try {
            deleteSharedPreferences(id);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        loadPaintings();
    }

    private class PaintingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paintings.size();
        }

        @Override
        public Object getItem(int position) {
            return paintings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.paint_list_item, parent, false);
            }
            File picture = paintings.get(position);
            ImageView thumb = (ImageView) view.findViewById(R.id.thumbIv);
            TextView name = (TextView) view.findViewById(R.id.nameTv);
            name.setText(DateFormat.getDateFormat(FingerPaintListActivity.this).format(picture.lastModified()) + " "
                    + DateFormat.getTimeFormat(FingerPaintListActivity.this).format(picture.lastModified()));
            try {
                thumb.setImageBitmap(BitmapUtils.decodeSampled(FingerPaintListActivity.this, picture.getAbsolutePath(), 256));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
            return view;
        }
    }
}
