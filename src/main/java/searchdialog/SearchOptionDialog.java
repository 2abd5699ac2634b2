/*
 * Builds a search-options dialog: it restores the last-used keyword, folder scope, target type,
 * match mode and size limits, lets the user edit them, and on submit reports them to a registered
 * SearchListener. The last-used values live in static fields, so they carry over from one dialog
 * instance to the next while the process lives. The flow is: onCreateDialog inflates the layout
 * and fills the widgets from those statics. onClick keeps the folder text and the all-storage
 * checkbox in step. submitSearch writes the widget state back to the statics and calls the
 * listener once.
 */
package searchdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode;
import org.test.flashtest.mediafiles.fullsearch.control.ThousandCommaEditText;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;

public class SearchOptionDialog extends DialogFragment implements View.OnClickListener {

  /**
   * Tag under which the fragment is added to the activity's fragment manager.
   */
  private static final String TAG = "a";

  /**
   * Creates the dialog with an empty argument bundle and shows it at once; callers must call
   * setListener on the returned instance, or submitting does nothing.
   */
  public static SearchOptionDialog show(AppCompatActivity activity) {
    Bundle data = new Bundle();
    SearchOptionDialog dlg = new SearchOptionDialog();
    dlg.setArguments(data);
    dlg.show(activity.getSupportFragmentManager(), TAG);
    return dlg;
  }

  /**
   * The values saved by the previous submit, used to prefill the next dialog; the two radio
   * defaults are view ids from the layout.
   */
  private static String lastKeyword = "";
  private static boolean lastAllStorage = true;
  private static boolean lastIncludeSubFolders = true;
  private static int lastTargetRadio = R.id.fileRB;
  private static int lastTextPartRadio = R.id.containsRB;
  private static boolean lastSizeLimitEnabled = false;
  private static int lastMinSize = 0;
  private static int lastMaxSize = 0;

  private EditText keywordEdit;
  private CheckBox allStorageCheck;
  private CheckBox includeSubFolderCheck;
  private TextView folderText;
  private Button selectFolderButton;
  private RadioGroup targetRadioGroup;
  private RadioGroup textPartRadioGroup;
  private CheckBox sizeLimitCheck;
  private ThousandCommaEditText maxSizeEdit;
  private ThousandCommaEditText minSizeEdit;

  /**
   * Receives a single onSearch call; submitSearch clears it afterwards, so each dialog reports at
   * most once.
   */
  private SearchListener listener;

  /**
   * Does nothing when no listener is set, and in that case the saved values are not updated
   * either.
   */
  private void submitSearch() {
    if (listener != null) {
      String folder = folderText.getText().toString();
      // An empty folder forces the all-storage option on, so the listener never gets a folder-only
      // search with no folder.
      if (TextUtils.isEmpty(folder)) {
        allStorageCheck.setChecked(true);
      }
      lastAllStorage = allStorageCheck.isChecked();
      lastIncludeSubFolders = includeSubFolderCheck.isChecked();
      lastTargetRadio = targetRadioGroup.getCheckedRadioButtonId();
      lastTextPartRadio = textPartRadioGroup.getCheckedRadioButtonId();

      boolean includeFiles = false;
      boolean includeFolders = false;

      // Any checked id other than the file or folder button, including none (-1), selects both
      // files and folders.
      int radioid = targetRadioGroup.getCheckedRadioButtonId();

      if (radioid == R.id.fileRB) {
        includeFiles = true;
      } else if (radioid == R.id.folderRB) {
        includeFolders = true;
      } else {
        includeFiles = true;
        includeFolders = true;
      }

      // Match mode defaults to CONTAINS unless the begin or end button is checked.
      SearchMode searchMode = SearchMode.CONTAINS;
      radioid = textPartRadioGroup.getCheckedRadioButtonId();
      if (radioid == R.id.beginRB) {
        searchMode = SearchMode.BEGIN;
      } else if (radioid == R.id.endRB) {
        searchMode = SearchMode.END;
      }

      lastSizeLimitEnabled = sizeLimitCheck.isChecked();
      int minv = minSizeEdit.getIntValue();
      int maxv = maxSizeEdit.getIntValue();
      // Normalises the two size fields: min=10, max=50 keeps both; min=50, max=10 clears both to
      // 0; min=10, max=0 keeps only the minimum. A value of 0 means no bound on that side.
      if (minv > 0 && maxv > 0) {
        if (maxv >= minv) {
          lastMinSize = minv;
          lastMaxSize = maxv;
        } else {
          lastMinSize = 0;
          lastMaxSize = 0;
        }
      } else if (minv > 0) {
        lastMinSize = minv;
        lastMaxSize = 0;
      } else if (maxv > 0) {
        lastMinSize = 0;
        lastMaxSize = maxv;
      } else {
        lastMinSize = 0;
        lastMaxSize = 0;
      }

      // The sizes are multiplied by 1024 as longs to avoid int overflow, so min=10 becomes 10240;
      // when the limit box is unchecked both stay 0, yet the typed values are still saved for next
      // time.
      long min = 0;
      long max = 0;
      if (lastSizeLimitEnabled) {
        min = lastMinSize * 1024L;
        max = lastMaxSize * 1024L;
      }

      String key = keywordEdit.getText().toString();
      lastKeyword = key;

      // The fifth argument is always true; the file and folder flags fill the next two parameters
      // in order.
      listener.onSearch(key, folder, lastAllStorage, lastIncludeSubFolders, true, includeFiles, includeFolders, searchMode, min,
          max);
      // Clearing the listener stops a second report if both the IME search action and the positive
      // button fire.
      listener = null;
    }
  }

  @Override
  public void onClick(View v) {
    // Opens a folder browser starting at the current folder, or at the external storage root when
    // none is set.
    if (selectFolderButton == v) {
      String folder = folderText.getText().toString();
      if (TextUtils.isEmpty(folder))
        folder = Environment.getExternalStorageDirectory().getAbsolutePath();
      String title = getString(R.string.select_folder);
      ResultCallback<String[]> rc = new ResultCallback<String[]>() {
        @Override
        public void run(final String[] paths) {
          // A non-empty first path becomes the search folder and turns the all-storage option off,
          // since a specific folder was chosen.
          if (paths != null && paths.length >= 1 && StringUtils.isNotEmpty(paths[0])) {
            folderText.setText(paths[0]);
            allStorageCheck.setChecked(false);
          }
        }
      };
      CmdBrowserDialog.createDialog(getContext(), title, folder, 4, "", false, rc);
    } else if (allStorageCheck == v) {
      // Checking all-storage clears the folder; unchecking it fills in the storage root if no
      // folder is set, so the folder is never blank while the option is off.
      if (allStorageCheck.isChecked()) {
        folderText.setText("");
      } else {
        String folder = folderText.getText().toString();
        if (TextUtils.isEmpty(folder)) {
          folder = Environment.getExternalStorageDirectory().getAbsolutePath();
          folderText.setText(folder);
        }
      }
    }
  }

  /**
   * Views are looked up here, so the widget fields stay null until this runs, and onStart and
   * submitSearch depend on them.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    LayoutInflater inflater = LayoutInflater.from(getContext());
    @SuppressLint("InflateParams")
    View layout = inflater.inflate(R.layout.search_local_file_option_fragment, null);
    allStorageCheck = (CheckBox) layout.findViewById(R.id.allStorageSearchChk);
    keywordEdit = (EditText) layout.findViewById(R.id.inputEd);
    includeSubFolderCheck = (CheckBox) layout.findViewById(R.id.includeSubFolderCk);
    folderText = (TextView) layout.findViewById(R.id.selectFolderTv);
    selectFolderButton = (Button) layout.findViewById(R.id.selectFolderBtn);

    targetRadioGroup = (RadioGroup) layout.findViewById(R.id.targetRG);
    textPartRadioGroup = (RadioGroup) layout.findViewById(R.id.searchTextPartRG);

    sizeLimitCheck = (CheckBox) layout.findViewById(R.id.fileSizeLimitChk);
    minSizeEdit = (ThousandCommaEditText) layout.findViewById(R.id.minFileSizeEd);
    maxSizeEdit = (ThousandCommaEditText) layout.findViewById(R.id.maxFileSizeEd);

    selectFolderButton.setOnClickListener(this);
    allStorageCheck.setOnClickListener(this);

    // Restores the previous choices; the size fields stay empty when the saved value is 0.
    allStorageCheck.setChecked(lastAllStorage);
    includeSubFolderCheck.setChecked(lastIncludeSubFolders);
    targetRadioGroup.check(lastTargetRadio);
    textPartRadioGroup.check(lastTextPartRadio);

    sizeLimitCheck.setChecked(lastSizeLimitEnabled);
    if (lastMinSize > 0) {
      minSizeEdit.setText(String.valueOf(lastMinSize));
    } else {
      minSizeEdit.setText("");
    }
    if (lastMaxSize > 0) {
      maxSizeEdit.setText(String.valueOf(lastMaxSize));
    } else {
      maxSizeEdit.setText("");
    }
    // The size fields are editable only while the limit checkbox is checked; the click listener
    // below keeps this in step.
    if (sizeLimitCheck.isChecked()) {
      minSizeEdit.setEnabled(true);
      maxSizeEdit.setEnabled(true);
    } else {
      minSizeEdit.setEnabled(false);
      maxSizeEdit.setEnabled(false);
    }

    keywordEdit.setText(lastKeyword);
    if (StringUtils.isNotEmpty(lastKeyword)) {
      keywordEdit.setSelection(keywordEdit.length());
    }

    // The keyboard search action submits and closes the dialog, because this path does not go
    // through the dialog's buttons.
    keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          submitSearch();
          dismiss();
        }
        return true;
      }
    });

    sizeLimitCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sizeLimitCheck.isChecked()) {
          minSizeEdit.setEnabled(true);
          maxSizeEdit.setEnabled(true);
        } else {
          minSizeEdit.setEnabled(false);
          maxSizeEdit.setEnabled(false);
        }
      }
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The positive button submits; the negative button only closes the dialog.
    builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        submitSearch();
      }
    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog dlg = builder.create();
    // The custom layout is attached after the dialog is built and before it is returned.
    dlg.setView(layout);
    return dlg;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Shows the soft keyboard for the keyword field about 100 ms later, after onStart returns.
    keywordEdit.postDelayed(new Runnable() {

      @Override
      public void run() {
        KeyboardUtils.showKeyboard(getContext(), keywordEdit, true);
      }
    }, 100);
  }

  /**
   * Must be called before the user submits; a null listener turns submitting into a no-op.
   */
  public void setListener(SearchListener listener) {
    this.listener = listener;
  }

  /**
   * Callback for the chosen options; sizes are in bytes, and 0 means no bound.
   */
  public interface SearchListener {
    void onSearch(String searchText, String folder, boolean allStorage, boolean includeSubFolder, boolean includeFileName,
                  boolean includeCompressed, boolean includeFolder, SearchMode searchMode, long minSize, long maxSize);
  }
}
