/*
 * Shows a list of ways to open a file, and in the background reads the file's first bytes to guess
 * its real type from a table of hex signatures. createAndShow puts the title, items, target file,
 * initial selection and callbacks on a new dialog before show(), so onCreate can build the
 * ExtAdapter from them and start detectFileType. Detection runs on the app task executor and posts
 * its result to the main handler, which marks the guessed row; the change-extension button can
 * then rename the file to the detected extension. resetState sets a shared AtomicBoolean on item
 * click, cancel or dismiss, and the background work and posted runnables check it before touching
 * the cleared fields.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class OpenAsDialog extends RoundCornerDialog {

    private ListView listView;
    private RelativeLayout titleBar;
    private ImageView logoView;

    private Activity activity;

    /**
     * Labels for the list rows; ExtAdapter keeps the same array, and a clicked row's position is
     * what itemSelectedCallback receives.
     */
    public String[] items;
    public CachedImage targetFile;

    public String title;
    private ResultCallback itemSelectedCallback;
    private ResultCallback renamedCallback;
    /**
     * Shared with SignatureDetector. Only resetState writes it, and only to true, so once this
     * dialog closes its detection work never resumes.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private ExtAdapter adapter;

    /**
     * The default -1 matches no row position, so no row shows the guess text until setGuess moves
     * the index.
     */
    public int initialSelection = -1;
    private View fileExtInfoLayout;
    private Button changeExtButton;
    private ProgressBar progressBar;

    /**
     * Written on the executor thread and read on the main thread by the posted runnable and the
     * button click. It stays null when detection was skipped, found nothing or failed, and then
     * the button does nothing.
     */
    private FileSignature detectedType;

    public OpenAsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Must run after fileExtInfoLayout, progressBar and adapter exist, because both branches touch
     * them. On a known detected type the guessed row is marked and the progress bar hidden; on any
     * other result the whole info layout is hidden.
     */
    private void detectFileType() {
        // files already in the type groups 16, 48 or 64 are not probed by signature
        int type = FileTypeDetector.getFileType(targetFile.file) & 0xf0;
        if (type != 16 && type != 48 && type != 64) {
            ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (cancelled.get())
                        return;
                    try {
                        // resetState may already have cleared targetFile before the queued task
                        // started.
                        if (targetFile == null)
                            return;
                        SignatureDetector sig = new SignatureDetector(cancelled);
                        // detect closes the stream in its own finally block. It returns null on no
                        // match, on cancellation or on a read error.
                        detectedType = sig.detect(new FileInputStream(targetFile.file));
                        if (cancelled.get())
                            return;
                        if (detectedType != null && StringUtils.isNotEmpty(detectedType.extension)) {
                            // A made-up name ending in the detected extension is passed as the
                            // path, so the real file's name plays no part in the lookup.
                            String filepath = "dummy." + detectedType.extension;
                            final int detectedFileType = FileTypeDetector.getFileTypeByExtension(detectedType.extension, filepath);
                            int type = detectedFileType & 0xf0;
                            boolean knownType = type == 16 || type == 48 || type == 64;
                            if (!cancelled.get() && knownType) {
                                // View changes must happen on the main thread. cancelled and
                                // targetFile are checked again inside the runnable because the
                                // dialog may close between posting and running.
                                ImageViewerApp.instance.mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            if (cancelled.get() || targetFile == null)
                                                return;

                                            // Each group maps to a fixed row index 1, 2 or 3, so
                                            // the caller's items array must keep those choices at
                                            // those positions. For example, a group-48 result
                                            // marks row 2 with the detected extension.
                                            switch (detectedFileType & 0xf0) {
                                                case 16:
                                                    adapter.setGuess(1, detectedType.extension);
                                                    break;
                                                case 48:
                                                    adapter.setGuess(2, detectedType.extension);
                                                    break;
                                                case 64:
                                                    adapter.setGuess(3, detectedType.extension);
                                                    break;
                                                default:
                                            }

                                            // Only the success path hides the progress bar by
                                            // itself; the other path hides the whole info layout
                                            // instead.
                                            progressBar.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                });
                                // Returning here skips the post below, so the info layout stays
                                // visible only when a known type was found.
                                return;
                            }
                        }

                        // Reached when detection found no match, an empty extension, or a type
                        // outside the three groups.
                        ImageViewerApp.instance.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (cancelled.get())
                                        return;
                                    fileExtInfoLayout.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure, such as the file not opening, is only logged, and the
                        // progress bar and info layout are left as they were.
                        AppLog.logThrowable(e);
                    }
                }
            });
        } else {
            // This runs on the caller's thread, which is onCreate, so no post is needed.
            fileExtInfoLayout.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * The guard makes the reset happen once per dialog. A row click calls it and then dismiss()
     * fires the dismiss listener, which calls it again and finds cancelled already true. Clearing
     * targetFile and the callbacks lets runnables still queued see the dialog is gone.
     */
    private void resetState() {
        if (!cancelled.get()) {
            cancelled.set(true);
            title = null;
            items = null;
            itemSelectedCallback = null;
            renamedCallback = null;
            targetFile = null;
        }
    }

    /**
     * Opens a text-entry dialog pre-filled with filename. An invalid name is ignored, and a name
     * taken by a different existing file only shows a toast; otherwise the file is renamed.
     * afterDlgDismissed runs in each of these cases unless cancelled is set or an exception is
     * thrown, so the caller closes even when the rename was refused.
     */
    private void showRenameDialog(final File file, String filename, final Runnable afterDlgDismissed) {
        String title = activity.getString(R.string.title_rename);
        String alert = activity.getString(R.string.msg_enter_new_name);
        String warning = String.format(activity.getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showPasswordDialog(activity, title, alert, filename, warning, new ResultCallback() {

            @Override
            public void run(Object result) {
                String newName = (String) result;
                try {
                    if (cancelled.get())
                        return;
                    if (FileIntentUtils.isValidName(newName)) {
                        final File expect = new File(file.getParentFile(), newName);
                        // An existing target that is the same file as the source is not treated as
                        // a clash, so the rename goes ahead.
                        if (expect.exists() && !FileTypeDetector.isSameFile(file, expect)) {
                            String msg = activity.getString(R.string.msg_exist_filename);
                            msg = String.format(msg, newName);
                            Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT);
                        } else {
                            FileUtils.renameFileNotify(activity, file, newName, true);
                        }
                    }
                    if (afterDlgDismissed != null) {
                        afterDlgDismissed.run();
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Every field must be set before show(), because showing the dialog triggers onCreate, which
     * reads them. The callbacks are only stored here, not called.
     */
    public static OpenAsDialog createAndShow(Activity activity, String title, String[] items, CachedImage targetFile, int initialSelection, final ResultCallback itemSelectedCallback, ResultCallback renamedCallback) {
        final OpenAsDialog dialog = new OpenAsDialog(activity);
        dialog.itemSelectedCallback = itemSelectedCallback;
        dialog.renamedCallback = renamedCallback;
        dialog.title = title;
        dialog.items = items;
        dialog.targetFile = targetFile;
        dialog.initialSelection = initialSelection;
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestFeature to come before setContentView and throws otherwise.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.open_as_alertdialog);
        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleBar.setVisibility(View.GONE);

        fileExtInfoLayout = findViewById(R.id.fileExtInfoLayout);
        progressBar = (ProgressBar) findViewById(R.id.loadingPb);
        changeExtButton = (Button) findViewById(R.id.changeFileExtBtn);
        changeExtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing to offer until detection has produced a type.
                if (detectedType == null)
                    return;
                if (StringUtils.isNotEmpty(detectedType.extension)) {
                    String filename = targetFile.file.getName();
                    // Drops the old extension and appends the detected one. For example,
                    // "photo.jpeg" with detected "jpg" gives "photo.jpg", "photo" with no dot
                    // gives "photo.jpg", and ".profile" (dot at 0) gives ".jpg".
                    int idx = filename.lastIndexOf('.');
                    if (idx < 0 || idx >= filename.length()) {
                    } else {
                        filename = filename.substring(0, idx);
                    }
                    filename += "." + detectedType.extension;
                    // After the rename dialog closes, renamedCallback gets true and this dialog is
                    // dismissed, which runs resetState through the dismiss listener.
                    showRenameDialog(targetFile.file, filename, new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (cancelled.get())
                                    return;

                                if (renamedCallback != null) {
                                    renamedCallback.run(true);
                                }

                                dismiss();
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    });

                }
            }
        });

        adapter = new ExtAdapter(items, initialSelection);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The callback receives the row position boxed as an Integer. An exception
                    // from it is logged so the dialog still resets and closes.
                    itemSelectedCallback.run(position);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                // clean up before dismissing
                resetState();
                dismiss();
            }
        });

        // set the dialog can be cancelable
        setCancelable(true);
        //set the dialog will not closed when touch the area outside of the dialog.
        setCanceledOnTouchOutside(false);
        // A back-key cancel calls resetState here, and the dismiss that follows calls it again;
        // the guard in resetState makes the second call do nothing.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetState();
            }
        });

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dlg) {
                resetState();
            }
        });
        // Started last, once all views and the adapter exist, because both its direct branch and
        // its posted runnables use them.
        detectFileType();
    }

    /**
     * Renders each label as plain text, except the row at selectedIndex, which shows the formatted
     * guess message instead.
     */
    class ExtAdapter extends BaseAdapter {

        private CharSequence[] items;
        private String selectedExt;
        private int selectedIndex;

        public ExtAdapter(String[] items, int selection) {
            this.items = items;
            this.selectedIndex = selection;
        }

        /**
         * Replaces any earlier highlight with the new row and extension and redraws the list.
         */
        public void setGuess(int idx, String guessedType) {
            this.selectedIndex = idx;
            this.selectedExt = guessedType;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Only the upper bound is checked; a negative position throws.
            if (position < items.length)
                return items[position];
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                layout = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            // Child views are looked up on every call rather than cached on the row.
            ImageView icon = (ImageView) layout.findViewById(androidx.loader.R.id.icon);
            TextView text = (TextView) layout.findViewById(R.id.label);
            ImageView right_icon = (ImageView) layout.findViewById(androidx.loader.R.id.right_icon);

            // Resets a recycled row's icon and right icon, since this adapter draws neither.
            icon.setImageDrawable(null);
            right_icon.setVisibility(View.GONE);

            String item = (String) getItem(position);
            if (item == null) {
                item = "";
            }
            // For example, after setGuess(2, "mp4"), row 2 shows the message formatted with its
            // label and "mp4" and parsed as HTML, while every other row shows its label as plain
            // text.
            if (selectedIndex == position) {
                String msg = activity.getString(R.string.msg_i_guess_file_ext);
                text.setText(Html.fromHtml(String.format(msg, item, selectedExt)));
            } else {
                text.setText(item);
            }

            return layout;
        }

    }

    /**
     * One table entry: an extension, a hex signature string, and the byte offset where the
     * signature must start. detect walks the table in declaration order and does not use this
     * ordering.
     */
    public static class FileSignature implements Comparator {
        String signature;
        int offset;

        public String extension;

        public FileSignature(String extension, String signature, int offset) {
            this.extension = extension;
            this.signature = signature;
            this.offset = offset;
        }

        /**
         * Orders by extension, then by signature string. For example, ("gif", …) sorts before
         * ("jpg", …), and two "gif" entries are ordered by their signature strings.
         */
        public int compareSignatures(FileSignature s1, FileSignature s2) {
            //We sort by extension
            int extComp = s1.extension.compareTo(s2.extension);
            if (extComp == 0) {
                //Sub-Sort of the signature
                return s1.signature.compareTo(s2.signature);
            }
            return extComp;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareSignatures((FileSignature) arg0, (FileSignature) arg1);
        }

    }

    public static class SignatureDetector {
        /**
         * detect returns the first entry whose bytes match at its offset. Reordering entries
         * therefore changes the result for files that match more than one entry. Offsets plus
         * signature length must fit in the 1024 bytes detect reads, or the entry can never match.
         */
        final FileSignature[] signatures = {
                new FileSignature("ai", "25504446", 0),
                new FileSignature("gif", "474946383761", 0),
                new FileSignature("gif", "474946383961", 0),
                new FileSignature("jpg", "FFD8FFE0", 0),
                new FileSignature("jpg", "FFD8FFE8", 0),
                new FileSignature("jpg", "FFD8FFE1", 0),
                new FileSignature("jpg", "494600", 0),
                new FileSignature("png", "89504E470D0A1A0A", 0),
                new FileSignature("bmp", "424d", 0),
                new FileSignature("avi", "52494646", 0),
                new FileSignature("avi", "415649204C495354", 0),
                new FileSignature("mov", "0000001466747970", 0),
                new FileSignature("mov", "6D6F6F76", 0),
                new FileSignature("mov", "71742020", 4),
                new FileSignature("mov", "66726565", 4),
                new FileSignature("mov", "6D646174", 4),
                new FileSignature("mov", "77696465", 4),
                new FileSignature("mov", "706E6F74", 4),
                new FileSignature("mov", "736B6970", 4),
                new FileSignature("mov", "6674797071742020", 4),
                new FileSignature("mov", "6D6F6F76", 4),
                new FileSignature("mp4", "000000146674797069736F6D", 0),
                new FileSignature("mp4", "0000001866747970", 0),
                new FileSignature("mp4", "33677035", 0),
                new FileSignature("mp4", "0000001C667479704D534E56012900464D534E566D703432", 0),
                new FileSignature("mp4", "6674797033677035", 4),
                new FileSignature("mp4", "667479704D534E56", 4),
                new FileSignature("mp4", "6674797069736F6D", 4),
                new FileSignature("m4a", "667479704D344120", 4),
                new FileSignature("m4a", "667479706D703432", 4),
                new FileSignature("flv", "464C5601", 0),
                new FileSignature("mkv", "1A45DFA393428288", 0),
                new FileSignature("mkv", "1A45DFA3A3428681", 0),
                new FileSignature("mp3", "FFFB", 0),
                new FileSignature("mp3", "494433", 0),
                new FileSignature("asf", "3026B2758E66CF11A6D900AA0062CE6C", 0),
                new FileSignature("asf", "3026B275", 0),
                new FileSignature("ogg", "4F676753", 0),
                new FileSignature("flac", "664C6143", 0),
                new FileSignature("3gp", "667479703367", 4),
                new FileSignature("psd", "4F676753", 0),
                new FileSignature("psd", "38425053", 0),
                //ms office
                new FileSignature("docx", "504B030414000600", 0),
                new FileSignature("doc", "D0CF11E0A1B11AE1", 0),
                new FileSignature("doc", "7FFE340A", 0),
                new FileSignature("doc", "1234567890FF", 0),
                new FileSignature("doc", "31BE000000AB0000", 0),
                new FileSignature("hwp", "D0CF11E0A1B11AE1", 0),
                new FileSignature("jar", "4A4152435300", 0),
                new FileSignature("jar", "504B030414000800", 0),
                //zip signature
                new FileSignature("zip", "504B0304", 0),
                new FileSignature("zip", "504B0506", 0),
                new FileSignature("zip", "504B0708", 0),
                new FileSignature("zip", "504B4C495445", 30),
                new FileSignature("zip", "504B537058", 526),
                new FileSignature("zip", "57696E5A6970", 29),
                new FileSignature("zip", "57696E5A6970", 152),
                //gzip
                new FileSignature("zip", "1F8B08", 0),
                //rar
                new FileSignature("rar", "526172211A0700", 0),
                new FileSignature("rar", "526172211A070100", 0),
                //7zip
                new FileSignature("7z", "377ABCAF271C", 0),
                //tar.gz
                new FileSignature("tar.gz", "1F8B", 0),
                //ALZip
                new FileSignature("alz", "414C5A01", 0),
                new FileSignature("iso", "4344303031", 0),
                // exe
                new FileSignature("exe", "4D5A", 0)
        };

        /**
         * The same flag as the dialog's, so closing the dialog stops the matching loop between
         * entries.
         */
        private AtomicBoolean cancelled;

        public SignatureDetector(AtomicBoolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Two hex digits per byte, high nibble first: "4A2B" gives {0x4A, 0x2B}. The input must
         * have even length, or the last pair reads past the end.
         */
        public byte[] hexToBytes(String input) {
            byte[] data = new byte[input.length() / 2];
            for (int i = 0; i < input.length(); i += 2) {
                data[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
            }

            return data;
        }

        /**
         * Uses a single read() of up to 1024 bytes, so a stream that returns fewer bytes limits
         * which entries can be checked. An empty stream gives read == -1, every entry is skipped,
         * and the result is null. The stream is closed in every case.
         */
        public FileSignature detect(InputStream is) {
            try {
                byte[] buf = new byte[1024];
                int read = is.read(buf);
                toHex(buf);
                FileSignature currentMatch = null;
                //Find one match
                for (int i = 0; i < signatures.length; i++) {
                    if (cancelled.get())
                        break;
                    //Foreach signature try to match
                    byte[] sigBytes = hexToBytes(signatures[i].signature);
                    // For example, with 10 bytes read, an entry at offset 4 with 8 signature bytes
                    // needs 12 bytes and is skipped.
                    if (sigBytes == null || read < signatures[i].offset + sigBytes.length)
                        continue;

                    // A match is recorded only when the last signature byte also equals the buffer
                    // byte, which means all bytes matched.
                    for (int j = 0; j < sigBytes.length; j++) {
                        if (sigBytes[j] != buf[signatures[i].offset + j]) {
                            break;
                        } else {
                            if (j == sigBytes.length - 1) {
                                currentMatch = signatures[i];
                            }
                        }
                    }
                    // Stops at the first matching entry.
                    if (currentMatch != null)
                        break;
                }
                return currentMatch;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            // Reached only after an exception was logged.
            return null;
        }

        /**
         * Adding 0x100 forces three hex digits and substring(1) drops the leading "1", which pads
         * each byte to two lowercase digits. For example, 0x0A gives "10a" and then "0a".
         */
        public String toHex(byte[] buffer) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < buffer.length; ++i)
                str.append(Integer.toHexString((buffer[i] & 0xFF) + 0x100).substring(1));
            return str.toString();
        }
    }
}
