/*
 * Carries out file operations on a selection taken from a list of ImageInfo and CachedImage
 * objects: copy or move through FileCopyMoveActivity, delete after a confirmation dialog, share
 * through a chooser dialog, and opening a folder in the browser. Each operation first keeps only
 * the items marked as selected and shows a "no selection" toast when none are left. Every
 * operation does nothing once the activity is gone. Results come back through callbacks, for
 * example the runnable that delete runs after the job succeeds.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import callback.BiCallback;

import callback.ResultCallback;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ImageInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.dialog.ShareAppDialog;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import app.delete.DeleteConfirmDialog;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

/**
 * Keeps no selection state of its own, so each call works only on the list it is given.
 */
public class SelectedFileActions {

    /**
     * A weak reference, so a pending dialog or job does not keep the activity alive.
     */
    private WeakReference<StartPageActivity> activityRef;

    public SelectedFileActions(StartPageActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Builds the path list from ImageInfo items whose checked flag is set and CachedImage items
     * whose selected flag is set, then opens FileCopyMoveActivity. currentFolder may be null, and
     * RecentFilesController passes null for both copy and move.
     */
    private void launchCopyMove(String currentFolder, ArrayList selectedItems, boolean isCopy) {
        if (activityRef != null && activityRef.get() != null) {
            StartPageActivity activity = activityRef.get();
            ArrayList<String> targetList = new ArrayList<>();
            if (selectedItems != null) {
                for (Object obj : selectedItems) {
                    if (obj instanceof ImageInfo) {
                        ImageInfo cp = (ImageInfo) obj;
                        if (cp.checked) {
                            targetList.add(cp.path);
                        }
                    } else if (obj instanceof CachedImage) {
                        CachedImage cp = (CachedImage) obj;
                        if (cp.selected) {
                            targetList.add(cp.absolutePath);
                        }
                    }
                }
            }

            // Other object types and unmarked items are skipped, so even a non-empty input can end
            // up here.
            if (targetList.size() == 0) {
                Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                return;
            }

            String[] srcfiles = new String[targetList.size()];
            targetList.toArray(srcfiles);

            Intent intent = new Intent(activity, FileCopyMoveActivity.class);
            // The current folder is sent as-is, even when it is null.
            intent.putExtra("extra_current_folder", currentFolder);
            // large selections are passed through a cache file instead of the intent
            if (srcfiles.length > 10) {
                // With more than 10 paths, for example 11, the array is written to the
                // "filecopymove_cache" cache file instead, and no file-array extra is added. With
                // 10 or fewer paths, the array goes in the intent.
                try {
                    CacheUtil.writeStringArray(activity, "filecopymove_cache", srcfiles);
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                    String msg = e.getMessage();
                    if (StringUtils.isNotEmpty(msg)) {
                        Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT);
                    }
                    // On a write failure the activity is not started. A toast appears only when
                    // the exception carries a non-empty message.
                    return;
                }
            } else {
                intent.putExtra("extra_file_name_array", srcfiles);
            }
            // The same activity handles both operations, and this flag tells it which one to run.
            intent.putExtra("extra_is_copy", isCopy);

            activity.startActivity(intent);
        }
    }

    public void copy(String currentFolder, ArrayList selectedItems) {
        launchCopyMove(currentFolder, selectedItems, true);
    }

    /**
     * Collects the marked paths the same way launchCopyMove does, then asks for confirmation.
     * afterDelete runs only after a job that reports success, and it may be null.
     */
    public void delete(ArrayList selectedItems, Runnable afterDelete) {
        if (activityRef != null && activityRef.get() != null) {
            ArrayList<String> targetList = new ArrayList<>();
            if (selectedItems != null) {
                for (Object obj : selectedItems) {
                    if (obj instanceof ImageInfo) {
                        ImageInfo cp = (ImageInfo) obj;
                        if (cp.checked) {
                            targetList.add(cp.path);
                        }
                    } else if (obj instanceof CachedImage) {
                        CachedImage cp = (CachedImage) obj;
                        if (cp.selected) {
                            targetList.add(cp.absolutePath);
                        }
                    }
                }
            }

            if (targetList.size() == 0) {
                Toasts.showToastDuration(activityRef.get(), activityRef.get().getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                return;
            }

            // The dialog reports two Booleans: whether the user confirmed, and whether the files
            // should go to the trash. A null value counts as false.
            DeleteConfirmDialog delConfirm = new DeleteConfirmDialog(activityRef.get(), new BiCallback() {
                @Override
                public void onResult(Object o1, Object o2) {
                    onConfirmed((Boolean) o1, (Boolean) o2);
                }

                public void onConfirmed(Boolean confirmed, Boolean toTrash) {
                    if (activityRef.get() != null && confirmed != null && confirmed) {
                        if (toTrash != null && toTrash) {
                            // The trash dialog takes File objects, so the path list is converted
                            // here, keeping the same order.
                            File[] files = new File[targetList.size()];
                            for (int i = 0; i < targetList.size(); i++) {
                                files[i] = new File(targetList.get(i));
                            }
                            MoveTrashCanProgressDialog2.show(activityRef.get(),
                                    activityRef.get().getString(R.string.to_trash_job), files,
                                    new ResultCallback() {
                                        public void onFinished(Boolean success) {
                                            if (success != null && success) {
                                                if (afterDelete != null) {
                                                    afterDelete.run();
                                                }
                                            }
                                            // The shared path list is cleared after each job ends,
                                            // whether it succeeded or failed.
                                            targetList.clear();
                                        }

                                        @Override
                                        public void run(Object o) {
                                            onFinished((Boolean) o);
                                        }
                                    });
                        } else {
                            // A permanent delete runs as a command job that takes the path strings
                            // directly.
                            CmdProgressDialog2.show(activityRef.get(), 3,
                                    activityRef.get().getString(R.string.delete_job), "", targetList,
                                    new ResultCallback() {
                                        public void onFinished(Boolean success) {
                                            if (success != null && success) {
                                                if (afterDelete != null) {
                                                    afterDelete.run();
                                                }
                                            }
                                            targetList.clear();
                                        }

                                        @Override
                                        public void run(Object o) {
                                            onFinished((Boolean) o);
                                        }
                                    });
                        }
                    }
                }
            });
            // The dialog gets the same list that the callback later reads and clears.
            delConfirm.setFiles(targetList);
            delConfirm.showConfirmDialog();
        }
    }

    public void move(String curFolder, ArrayList selectedItems) {
        launchCopyMove(curFolder, selectedItems, false);
    }

    /**
     * Does nothing unless the folder exists and is a directory. The given name is passed so that
     * entry gets focus.
     */
    public void openFolder(File folder, String nameToFocus){
        if(activityRef != null && activityRef.get() != null) {
            if(folder.exists() && folder.isDirectory()) {
                Intent intent = new Intent(activityRef.get(), ScrollMain.class);
                intent.putExtra("browserroot", folder.getAbsolutePath());
                intent.putExtra("startpath", folder.getAbsolutePath());
                intent.putExtra("file_to_focus", nameToFocus);
                activityRef.get().startActivity(intent);
            }
        }
    }


    /**
     * Uses Auto mode, which picks between the two share modes based on whether the items' file
     * types differ.
     */
    public void send(ArrayList selectedItems) {
        sendItems(selectedItems, SendMode.Auto);
    }

    /**
     * Collects checked ImageInfo items whose fileType is not 2, and selected CachedImage items
     * whose entryType is 1. The first collected item's fileType becomes the reference
     * value. The first later item that differs sets mixedFileTypes, and no further comparisons are made
     * after that.
     */
    public void sendItems(ArrayList selectedItems, SendMode sendMode) {
        if (activityRef != null && activityRef.get() != null) {
            Context context = activityRef.get();
            ArrayList<String> targetList = new ArrayList<>();
            // The message starts with a header line, followed by one name per line.
            StringBuilder sbMsg = new StringBuilder(context.getString(R.string.msg_sendall_selected_files) + "\n");
            int firstFileType = -1;
            boolean mixedFileTypes = false;
            if (selectedItems != null) {
                for (Object obj : selectedItems) {
                    if (obj instanceof ImageInfo) {
                        ImageInfo cp = (ImageInfo) obj;
                        // ImageInfo entries with fileType 2 are left out of the share. For
                        // CachedImage, only entryType 1 is kept.
                        if (cp.checked && cp.fileType != 2) {
                            targetList.add(cp.path);
                            if (!mixedFileTypes) {
                                if (firstFileType == -1) {
                                    firstFileType = cp.fileType;
                                } else {
                                    if (firstFileType != cp.fileType) {
                                        mixedFileTypes = true;
                                    }
                                }
                            }
                            // The size is checked after the add, so only the first 199 names are
                            // listed. With 250 items, the message has 199 names followed by
                            // "...more...".
                            if (targetList.size() < 200) {
                                sbMsg.append(cp.title + "\n");
                            }
                        }
                    } else if (obj instanceof CachedImage) {
                        CachedImage cp = (CachedImage) obj;
                        if (cp.selected && cp.entryType == 1) {
                            targetList.add(cp.absolutePath);
                            if (!mixedFileTypes) {
                                if (firstFileType == -1) {
                                    firstFileType = cp.fileType;
                                } else {
                                    if (firstFileType != cp.fileType) {
                                        mixedFileTypes = true;
                                    }
                                }
                            }
                            if (targetList.size() < 200) {
                                sbMsg.append(cp.name + "\n");
                            }
                        }
                    }
                }
            }

            if (targetList.size() == 0) {
                Toasts.showToastDuration(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                return;
            }

            // Auto shares as all types only when the items are mixed and there is more than one.
            // AllType forces all types on, FileExtType forces it off, and any other value leaves
            // it off.
            boolean sendAllTypes = false;
            switch (sendMode) {
                case Auto:
                    sendAllTypes = mixedFileTypes && targetList.size() > 1;
                    break;
                case AllType:
                    sendAllTypes = true;
                    break;
                case FileExtType:
                    sendAllTypes = false;
                    break;
                default:
                    break;
            }
            String title;
            if (sendAllTypes) {
                title = context.getString(R.string.popup_menitem_sendto_all);
            } else {
                title = context.getString(R.string.popup_menitem_sendto);
            }
            if (targetList.size() >= 200) {
                sbMsg.append("...more...\n");
            }
            ArrayList<File> attachments = new ArrayList<>();
            for (int k = 0; k < targetList.size(); k++) {
                attachments.add(new File(targetList.get(k)));
            }
            // Receives the files as File objects, along with the flag chosen above.
            ShareAppDialog shareAppDialog = new ShareAppDialog(context, attachments, sendAllTypes);
            shareAppDialog.showDialog(title, sbMsg.toString());
        }
    }

    /**
     * Chooses how sendItems picks the share mode: Auto decides from the items' file types, while
     * the other two values fix the mode.
     */
    public enum SendMode {Auto, AllType, FileExtType}

}
