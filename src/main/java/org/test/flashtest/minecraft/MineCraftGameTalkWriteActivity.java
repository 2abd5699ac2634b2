/*
 * A form screen that collects a writer name, a title and a body, checks them, and posts them in
 * the background. The save button runs submitPost, which validates the fields, stores the writer
 * name, stops any running WritePostTask and starts a new one. The task shows a cancelable progress
 * dialog, sends the three fields through TemplateFiller, and counts the reply as a success when it
 * contains SUCCESS in any letter case. On success the activity finishes with RESULT_OK. Cancelling
 * the dialog and onDestroy both go through stopTask, so a late result is dropped.
 */
package org.test.flashtest.minecraft;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import app.board.BoardListFragment;
import app.settings.AppPrefs;
import app.level.TemplateFiller;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class MineCraftGameTalkWriteActivity extends MyAppCompatActivity implements View.OnClickListener
{
    /**
     * Base address wrapped by BoardListFragment.boardUrl in doInBackground; the wrapped value is
     * what TemplateFiller is given.
     */
    final String postUrl = "http://talk-board.example/board/board_writeProc_json.php";
    /**
     * Preference key written on every submit that passes validation and read in initViews to
     * prefill the writer field.
     */
    final String writerNamePrefKey = "pref_saved_writer_name";
    /**
     * Holds only the latest post task; submitPost stops the previous one before replacing it, and
     * onDestroy stops whatever is left.
     */
    private WritePostTask writePostTask;
    private EditText writerEdit;
    private EditText titleEdit;
    private EditText contentEdit;
    private Button saveButton;
    private Button cancelButton;


    private void initViews()
    {
        writerEdit = (EditText) findViewById(R.id.writerEd);
        titleEdit = (EditText) findViewById(R.id.titleEd);
        contentEdit = (EditText) findViewById(R.id.contentEd);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The touch waits 200 ms on the view's queue, so it runs after initViews has returned; the
        // isFinishing check skips it when the activity is already closing.
        writerEdit.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (isFinishing()) return;

                //강제로 터치하면서 EditText에 현재 포커스가 되도록 함
                simulateTouch(writerEdit, 0, 0);
            }
        }, 200);

        // This runs before the delayed touch fires, so the field already holds the saved name when
        // it gains focus.
        String savedWriterName = AppPrefs.getStringPref(MineCraftGameTalkWriteActivity.this, writerNamePrefKey);
        if (StringUtils.isNotEmpty(savedWriterName)) {
            writerEdit.setText(savedWriterName);
        }
    }


    /**
     * Dispatches a single ACTION_UP with no matching DOWN, at view-local coordinates, with an
     * event time 100 ms after the down time.
     */
    private void simulateTouch(View v, float x, float y)
    {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;

        int metaState = 0;
        final MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );


        v.dispatchTouchEvent(motionEvent);
    }



    /**
     * Fields are checked in the order writer, title, content, and only the first empty one gets
     * the keyboard and a toast. Writer and title are trimmed before sending, but content is only
     * trimmed for the check: "  hi " is sent unchanged, while "   " is rejected.
     */
    private void submitPost()
    {
        String writerName = writerEdit.getText().toString();
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        writerName = writerName.trim();
        title = title.trim();

        if (writerName.length() == 0) {
            KeyboardUtils.showKeyboard(this, writerEdit, true);
            Toasts.showResToastDuration(this, R.string.minecraft_game_talk_input_writer_name, Toast.LENGTH_LONG);
            return;
        }

        if (title.length() == 0) {
            KeyboardUtils.showKeyboard(this, titleEdit, true);
            Toasts.showResToastDuration(this, R.string.minecraft_game_talk_input_title, Toast.LENGTH_LONG);
            return;
        }

        if (content.trim().length() == 0) {
            KeyboardUtils.showKeyboard(this, contentEdit, true);
            Toasts.showResToastDuration(this, R.string.minecraft_game_talk_input_content, Toast.LENGTH_LONG);
            return;
        }


        //저장한다.
        AppPrefs.putStringPref(this, writerNamePrefKey, writerName);
        // Stopping the old task dismisses its dialog and sets its stopped flag, so its
        // onPostExecute shows nothing and cannot finish the activity.
        if (writePostTask != null) {
            writePostTask.stopTask();
        }

        writePostTask = new WritePostTask(title, content, writerName);
        writePostTask.startTask(new Void[]{null});
    }


    /**
     * Runs one post request; title, content and writer are fixed at construction, and the outcome
     * goes through succeeded and errorMessage to onPostExecute.
     */
    class WritePostTask extends CommonTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;
        private String errorMessage;
        private boolean stopped = false;
        private boolean succeeded = false;
        private String title;
        private String content;
        private String writerName;

        public WritePostTask(String title, String content, String writerName) {
            this.title = title;
            this.content = content;
            this.writerName = writerName;
        }


        /**
         * stopped covers stopTask, and isCancelled covers a cancel made through the base task
         * directly.
         */
        private boolean isStopped()
        {
            return stopped || isCancelled();
        }



        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // When the activity is closing, no dialog is created and progressDialog stays null,
            // which is why every dismiss checks for null.
            if (MineCraftGameTalkWriteActivity.this.isFinishing()) return;

            //progress bar를 보여준다.
            progressDialog = ProgressDialogs.showProgressDialog(MineCraftGameTalkWriteActivity.this, getString(R.string.loading),
                    getString(R.string.msg_wait_a_moment));

            progressDialog.setCanceledOnTouchOutside(false);
            // The back key cancels the dialog and so runs stopTask, but touching outside does not.
            progressDialog.setCancelable(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFinishing()) return;
                    stopTask();
                }
            });
        };



        /**
         * Only the first call acts; later calls find stopped already true and return.
         */
        public void stopTask()
        {
            if (!stopped) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                stopped = true;
                cancel(false);
            }
        }



        @Override
        protected Void doInBackground(Void... params)
        {
            if (isStopped()) return null;
            if (MineCraftGameTalkWriteActivity.this.isFinishing()) return null;

            try {
                // The keys MTITLE, MCONT and MINSERTUSER carry the title, content and writer
                // values to TemplateFiller.
                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("MTITLE", title);
                properties.put("MCONT", content);
                properties.put("MINSERTUSER", writerName);

                TemplateFiller filler = new TemplateFiller();
                String reply = filler.fillTemplate(BoardListFragment.boardUrl(postUrl), properties);
                AppLog.logInfo(reply);

                // A reply such as {"result":"success"} becomes {"RESULT":"SUCCESS"} and sets
                // succeeded. An empty reply, or one without the word, leaves succeeded false and
                // errorMessage null, so nothing is shown.
                if (StringUtils.isNotEmpty(reply)) {
                    reply = reply.trim();
                    reply = reply.toUpperCase();
                    if (reply.contains("SUCCESS")) {
                        succeeded = true;
                    }
                }


                if (isStopped()) return null;
                return null;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                errorMessage = e.toString();
                return null;
            }
        }


        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (MineCraftGameTalkWriteActivity.this.isFinishing()) return;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A stopped task still gets its dialog dismissed above, but it shows no toast and sets
            // no result.
            if (isStopped()) return;

            // With no error message, the activity finishes with RESULT_OK only when succeeded is
            // true. Otherwise the form stays open.
            if (!TextUtils.isEmpty(errorMessage)) {
                Toasts.showToastDuration(MineCraftGameTalkWriteActivity.this, errorMessage, Toast.LENGTH_SHORT);
            } else {
                if (succeeded) {
                    Toasts.showResToastDuration(MineCraftGameTalkWriteActivity.this, R.string.minecraft_game_talk_succeed_in_writing, Toast.LENGTH_SHORT);

                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }




    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_craft_util_talk_write_activity);
        initViews();
    }



    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses any open progress dialog and marks the task stopped, so its result is dropped
        // after the screen is gone.
        if (writePostTask != null) {
            writePostTask.stopTask();
        }
    }



    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Save only validates and may start a task; cancel closes the screen without setting a
        // result.
        if (saveButton == v) {
            submitPost();
        } else if (cancelButton == v) {
            finish();
        }
    }
}
