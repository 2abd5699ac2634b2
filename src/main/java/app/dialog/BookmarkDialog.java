/*
 * Shows a dialog asking whether a URL should be saved as a bookmark or as a favorite, and passes
 * the chosen button to a callback. While it is open, two runnables that repost themselves swap
 * each icon through a fixed set of drawables once a second, so each icon loops like an animation.
 * show() resets the shared state (the dismissed flag and the tick counters), builds the dialog and
 * starts both loops. Every way the dialog closes leads to dismiss(), which sets the flag and
 * removes the pending runnables so the loops stop.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import app.callback.ResultCallback;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

/**
 * 选择保存为收藏或书签的对话框,图标带有循环动画
 */
public class BookmarkDialog {
    private AlertDialog dialog;

    public BookmarkDialog() {
    }

    /**
     * New animator instances are made on every call, so dismiss() removes exactly the runnables
     * this call posted. url must be non-null. The frame indexes are not reset, so a second show()
     * resumes each cycle where the last one stopped.
     */
    public void show(final Context ctx, String url, final ResultCallback cb) {
        favoriteAnimator = new FavoriteAnimator();
        bookmarkAnimator = new BookmarkAnimator();
        dismissed.set(false);
        favoriteTicks = 0;
        bookmarkTicks = 0;

        String truncUrl = (url.length() > 10 ? url.substring(0, 10) + "..." : url);
        String message = String.format(ctx.getString(R.string.fav_save_type), truncUrl);

        DialogInterface.OnClickListener onClickListen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the AlertDialog button constant: BUTTON_POSITIVE for the bookmark
                // button and BUTTON_NEGATIVE for the favorite button. Cancelling with the back key
                // or an outside tap never reaches cb.
                cb.accept(which);
                dismiss();
            }
        };

        LayoutInflater inflaterMenu = (LayoutInflater) ctx.getSystemService("layout_inflater");
        View view = inflaterMenu.inflate(R.layout.add_bookmark_dialog, null);

        favoriteIcon = (ImageView) view.findViewById(R.id.favoriteIv);
        bookmarkIcon = (ImageView) view.findViewById(R.id.bookMarkIv);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(ctx)
                .setTitle(R.string.notice_caption)
                .setMessage(message);
        builder.setView(view);

        // Android 的 AlertDialog 只能最多设置三个按钮
        builder.setPositiveButton(R.string.popup_menitem_bookmark, onClickListen);
        builder.setNegativeButton(R.string.startpage_favorite, onClickListen);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss();
            }
        });

        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(ctx)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);

        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                dismiss();
            }
        });
        dialog.show();

        // The first frame change comes one delay (1000 ms) after the dialog appears, and each run
        // then posts itself again.
        favoriteIcon.postDelayed(favoriteAnimator, delay);
        bookmarkIcon.postDelayed(bookmarkAnimator, delay);
    }

    /**
     * Runs only once per show(). The flag and tick counts are reset by show(), so a later show()
     * on this instance animates again.
     */
    private void dismiss() {
        if (!dismissed.get()) {
            dismissed.set(true);
            if (favoriteIcon != null) {
                // Removing the queued runnable stops the loop between ticks, and the flag checked
                // at the start of run() stops a run that was already taken off the queue.
                favoriteIcon.removeCallbacks(favoriteAnimator);
            }
            if (bookmarkIcon != null) {
                bookmarkIcon.removeCallbacks(bookmarkAnimator);
            }
            dialog = null;
        }
    }

    final int delay = 1 * 1000;
    private AtomicBoolean dismissed = new AtomicBoolean(false);

    private int favoriteFrame = 0; // 0 - 2 (3)
    private int bookmarkFrame = 0; // 0 - 1 (2)

    /**
     * Because of the <= 100 check the loop runs at most 101 times (ticks 0 through 100), which is
     * about 101 seconds of animation.
     */
    private int favoriteTicks = 0; // 0 - 100, 不可能一直在运行,加上最多循环次数

    private int bookmarkTicks = 0;

    private ImageView favoriteIcon;
    private ImageView bookmarkIcon;

    private FavoriteAnimator favoriteAnimator;
    private BookmarkAnimator bookmarkAnimator;

    /**
     * 使用循环的固定帧数来显示GIF动画的效果
     */
    class FavoriteAnimator implements Runnable {
        @Override
        public void run() {
            if (!dismissed.get() && favoriteTicks <= 100) {
                favoriteTicks++;
                try {
                    // The frame goes 0→1→2→0, so starting from 0 the first run shows ani2, then
                    // ani3, then ani1, and the cycle repeats every three seconds.
                    favoriteFrame++;
                    if (favoriteFrame >= 3) {
                        favoriteFrame = 0;
                    }
                    switch (favoriteFrame) {
                        case 0:
                            favoriteIcon.setImageResource(R.drawable.add_favorite_ani1);
                            break;
                        case 1:
                            favoriteIcon.setImageResource(R.drawable.add_favorite_ani2);
                            break;
                        case 2:
                            favoriteIcon.setImageResource(R.drawable.add_favorite_ani3);
                            break;
                    }
                    // The repost sits inside the try, so an exception from setImageResource is
                    // logged and ends this icon's loop.
                    favoriteIcon.postDelayed(favoriteAnimator, delay);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * 使用循环的固定帧数来显示GIF动画的效果
     */
    class BookmarkAnimator implements Runnable {
        @Override
        public void run() {
            if (!dismissed.get() && bookmarkTicks <= 100) {
                bookmarkTicks++;
                try {
                    bookmarkFrame++;
                    // Two frames alternate: starting from 0, the first run shows ani2, the next
                    // shows ani1, and so on.
                    if (bookmarkFrame >= 2) {
                        bookmarkFrame = 0;
                    }
                    switch (bookmarkFrame) {
                        case 0:
                            bookmarkIcon.setImageResource(R.drawable.add_bookmark_ani1);
                            break;
                        case 1:
                            bookmarkIcon.setImageResource(R.drawable.add_bookmark_ani2);
                            break;
                    }
                    bookmarkIcon.postDelayed(bookmarkAnimator, delay);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }
}
