/*
 * Shows a cancelable dialog that lists the given entries as radio buttons, with the entry at
 * selectedIndex checked, and reports the user's choice through a Callback<Integer>. The entries
 * become RadioItem objects only when the dialog is created, and RadioAdapter binds them to rows.
 * Tapping a row or its radio button passes that row's position to the callback and dismisses the
 * dialog. Cancelling passes null instead, so the callback has to tell a position from null.
 */
package org.test.flashtest.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.callback.Callback;

public class SelectRadioDialog extends Dialog implements DialogInterface.OnCancelListener {
  private ListView listView;
  private Context context;
  private String title;
  /**
   * Filled from entries in initDialog; an index into this list is the number the callback
   * receives.
   */
  private Vector<RadioItem> items = new Vector<RadioItem>();
  private CharSequence[] entries;
  private int selectedIndex;
  private RadioAdapter adapter;
  private Callback<Integer> callback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initDialog();
  }

  private void initDialog() {
    setContentView(R.layout.select_radio_dialog);
    listView = (ListView) findViewById(R.id.listview);

    // With null or empty entries the list stays empty and the dialog shows only its title; a
    // selectedIndex outside 0..length-1 leaves every item unchecked.
    if (entries != null && entries.length > 0) {
      for (int i = 0; i < entries.length; i++) {
        RadioItem item = new RadioItem(entries[i], false);
        if (selectedIndex == i) item.checked = true;
        items.add(item);
      }
    }

    adapter = new RadioAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
        // The callback is called with no null check, so the constructor must be given one.
        callback.run(postion);
        dismiss();
      }
    });
    this.setTitle(title);
    this.setCancelable(true);
    // Back key or outside touch reaches onCancel, which reports null in place of a position.
    this.setOnCancelListener(this);
  }

  @Deprecated
  @Override
  public void setTitle(int resId) {
    super.setTitle(resId);
  }

  protected SelectRadioDialog(Context context, String title, CharSequence[] entries, int selectedIndex, Callback<Integer> callback) {
    // Only stores the arguments; views and items are built later in onCreate.
    super(context);
    this.context = context;
    this.title = title;
    this.entries = entries;
    this.selectedIndex = selectedIndex;
    this.callback = callback;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    callback.run(null);
  }

  //----------------------------------------------------------
  class RadioItem {
    CharSequence text;
    boolean checked;

    public RadioItem(CharSequence text, boolean checked) {
      super();
      this.text = text;
      this.checked = checked;
    }
  }

  private class RadioAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds whichever button getView bound last; onClick works from the clicked view and its tag,
     * not from this field.
     */
    private RadioButton radioButton;

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      // Out-of-range positions give null, and getView then returns the row without binding it.
      if (position < 0 || position >= items.size())
        return null;
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewGroup view;
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (ViewGroup) vi.inflate(R.layout.select_radio_dialog_item, parent, false);
      } else {
        view = (ViewGroup) convertView;
      }

      RadioItem item = (RadioItem) getItem(position);
      if (item != null) {
        radioButton = (RadioButton) view.findViewById(R.id.radioBtn);
        radioButton.setText(item.text);
        radioButton.setChecked(item.checked);
        // The tag carries the row position, which onClick reads back as an Integer.
        radioButton.setTag(position);
        radioButton.setOnClickListener(this);
      }

      return view;
    }

    @Override
    public boolean onLongClick(View v) {
      // Returning false leaves long presses unconsumed.
      return false;
    }

    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.radioBtn) {
        Object tag = v.getTag();
        // Only a view with the radio button id and an Integer tag reports a choice; any other
        // click is ignored.
        if (tag != null && tag instanceof Integer) {
          int value = (Integer) tag;
          callback.run(value);
          dismiss();
        }
      }
    }
  }
}
