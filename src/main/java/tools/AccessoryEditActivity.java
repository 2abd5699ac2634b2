package tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.accessory.AccessoryListLoader;
import app.settings.AppPrefs;
import model.AccessoryItem;

import org.dalvero.zipperplus.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.util.AppLog;

/**
 * Edits the start page's tool list: each tool can be shown or hidden and moved up or down. Save
 * writes the order to "pref_accessory_orders", the list AccessoryListLoader reads, and returns
 * RESULT_OK; Cancel and Back keep the saved order.
 */
public class AccessoryEditActivity extends AppCompatActivity implements View.OnClickListener {

    private final ArrayList<AccessoryItem> items = new ArrayList<AccessoryItem>();
    private ItemAdapter adapter;
    private View saveButton;
    private View cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessory_edit_activity);
        setTitle(R.string.menu_item_edit);

        new AccessoryListLoader(this).loadAccessoryOrder(items);

        adapter = new ItemAdapter(this);
        ((ListView) findViewById(R.id.accessoryList)).setAdapter(adapter);
        saveButton = findViewById(R.id.saveBtn);
        cancelButton = findViewById(R.id.cancelBtn);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            saveOrder();
            setResult(RESULT_OK);
            finish();
        } else if (v == cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Writes {"list":[{"visible":..,"id":..},...]} in the edited order. */
    private void saveOrder() {
        try {
            JSONArray list = new JSONArray();
            for (AccessoryItem item : items) {
                JSONObject json = new JSONObject();
                json.put("visible", item.visible);
                json.put("id", item.id);
                list.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("list", list);
            AppPrefs.putStringPref(this, "pref_accessory_orders", root.toString());
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /** Swaps the item at position with its neighbour; moves past either end are ignored. */
    private void move(int position, int delta) {
        int target = position + delta;
        if (position < 0 || target < 0 || target >= items.size()) {
            return;
        }
        AccessoryItem item = items.remove(position);
        items.add(target, item);
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.accessory_edit_item, parent, false);
            }
            final AccessoryItem item = items.get(position);
            ImageView icon = (ImageView) row.findViewById(R.id.iconIv);
            icon.setImageResource(item.iconResId);
            CheckBox visibleBox = (CheckBox) row.findViewById(R.id.visibleCb);
            visibleBox.setOnCheckedChangeListener(null);
            visibleBox.setText(item.title);
            visibleBox.setChecked(item.visible);
            visibleBox.setOnCheckedChangeListener((button, checked) -> item.visible = checked);
            row.findViewById(R.id.upBtn).setOnClickListener(v -> move(position, -1));
            row.findViewById(R.id.downBtn).setOnClickListener(v -> move(position, 1));
            return row;
        }
    }
}
