/*
 * Shows the dialogs for a file's note and details. Each entry point first returns silently unless
 * the path is an existing regular file. editNote and showNoteDetail read the note through
 * ExifNoteStore.readNote. The edit dialog then saves or deletes the note through ExifNoteStore,
 * and the detail view builds a labelled text for showMessage. showFileDetail passes certain files
 * to a DetailFileTask.
 */
package note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public abstract class NoteDialogs {
    /**
     * One formatter is shared by every showNoteDetail call. It prints year-month-day, then the
     * AM/PM marker, then a 12-hour hour and minutes, in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    
    
    /**
     * Opens a cancelable dialog whose only button, OK, dismisses it. Both editNote's detail path
     * and showNoteDetail end here.
     */
    public static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        return;
    }
    
    /**
     * The edit box is prefilled with the stored message. It starts empty when there is no note or
     * the note could not be read, since readNote returns null in both cases.
     */
    public static void editNote(final Context context, final String path) {
        final File file  = new File(path);
        if (file.exists() == false || file.isFile() == false) {
            return;
        }
        NoteEntry noteEntry = ExifNoteStore.readNote(path);
        String message = "";
        if (noteEntry != null) {
            message = noteEntry.message;
        }
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.album_input_note, null);
        final EditText noteEdit = (EditText) dialogView.findViewById(R.id.noteEdit);
        noteEdit.setText(message);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.ph_album_msg_input_a_note));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is trimmed, so input of only spaces counts as empty and takes the
                // delete branch.
                String msg = noteEdit.getText().toString().trim();
                try {
                    if (msg.length() > 0) {
                        // Each save stamps the current time and an empty writer, replacing
                        // whatever writer and date the old note had.
                        NoteEntry noteEntry = new NoteEntry(System.currentTimeMillis(), msg, "");
                        // A toast appears only when the store reports success; a failed save or
                        // delete shows nothing to the user.
                        if (ExifNoteStore.saveNote(path, noteEntry)) {
                            Toasts.showToastDuration(context, context.getString(R.string.ph_album_msg_save_a_note), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // an empty note removes the stored one
                        if (ExifNoteStore.deleteNote(path)) {
                            Toasts.showToastDuration(context, context.getString(R.string.ph_album_msg_delete_a_note), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        // The listener is empty; the button still closes the dialog without touching the file.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static void showFileDetail(Activity activity, String path) {
        File file  = new File(path);
        if (file.exists() == false || file.isFile() == false) {
            return;
        }
        String fileExt = FileUtils2.getFileExtension(file);
        if (StringUtils.isNotEmpty(fileExt)) {
            int type = FileUtils2.getFileTypeByExtension(fileExt, file.getName());
            // Masks bits 4 to 7 of the type code and goes on only when that group equals 16
            // (0x10). Other types, and files with no extension, show nothing.
            if ((type & 0x000000f0) == 16) {
                CachedImage cimg = new CachedImage(file);
                // The fileType field carries the type code into the task.
                cimg.fileType = type;
                // The task is started with one null argument.
                new DetailFileTask(activity, cimg).startTask(new Void[] {null});
            }
        }
    }
    
    public static void showNoteDetail(Context context, String path) {
        File file  = new File(path);
        if (file.exists() == false || file.isFile() == false) {
            return;
        }
        // A file without a note, or one whose comment is not the expected JSON, yields null and no
        // dialog is shown.
        NoteEntry noteEntry = ExifNoteStore.readNote(path);
        if (noteEntry == null) {
            return;
        }
        try {
            // date holds milliseconds since the epoch, as stamped by editNote.
            String dateString = dateFormat.format(new Date(noteEntry.date));
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.ph_album_message)).append(": ").append(noteEntry.message).append("\n");
            sb.append(context.getString(R.string.ph_album_writer)).append(": ").append(noteEntry.writer).append("\n");
            sb.append(context.getString(R.string.ph_album_written_date)).append(": ").append(dateString);
            showMessage(context, context.getString(R.string.ph_album_note), sb.toString());
            
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
