package belviren;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

/**
 * The in-app chooser: a grid of the activities that can handle an intent, with a name filter. A
 * tap starts the chosen activity with the intent and closes the chooser.
 */
public class ResolverActivityEx extends MyActivity {
    PackageManager packageManager;
    boolean needResolvedFilter;
    boolean showSubLabels;
    RecyclerView recyclerView;
    private ResolverListAdapter adapter;

    /** One entry of the chooser: the activity, its label and sub-label, and the intent it gets. */
    public static class DisplayResolveInfo {
        public ResolveInfo resolveInfo;
        public CharSequence label;
        public CharSequence subLabel;
        public Intent intent;
        public Drawable icon;

        public DisplayResolveInfo(ResolveInfo resolveInfo, CharSequence label, CharSequence subLabel, Intent intent) {
            this.resolveInfo = resolveInfo;
            this.label = label;
            this.subLabel = subLabel;
            this.intent = intent;
        }
    }

    protected void onCreate(Bundle savedInstanceState, Intent intent, CharSequence title) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        setContentView(R.layout.resolver_activity_ex);
        ((TextView) findViewById(R.id.resolverTitleTv)).setText(title);
        recyclerView = findViewById(R.id.resolverListRv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ResolverListAdapter(this, intent, null, null, Process.myUid(), size -> {
            if (size == 0) {
                Toasts.showResToast(this, R.string.msg_no_found_launcher);
                finish();
            }
        });
        adapter.setOnItemClickListener((view, position) -> startSelected(position));
        recyclerView.setAdapter(adapter);
        ((EditText) findViewById(R.id.resolverFilterEd)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.setFilter(s.toString().toLowerCase());
            }
        });
    }

    private void startSelected(int position) {
        Intent intent = adapter.intentForPosition(position);
        if (intent == null) {
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            Toasts.showResToastDuration(this, R.string.msg_no_found_launcher, Toast.LENGTH_SHORT);
        }
        finish();
    }

    /** Whether the caller's uid may start a component that asks for the given permission. */
    int checkComponentPermission(String permission, int uid, int owningUid, boolean exported) {
        if (uid == owningUid) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (!exported) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (permission == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return checkPermission(permission, Process.myPid(), uid);
    }

    Drawable loadIconForResolveInfo(ResolveInfo resolveInfo) {
        return resolveInfo.loadIcon(packageManager);
    }
}
