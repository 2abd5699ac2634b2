// Stand-in for the DiskUsage app embedded in the program (com.diskusage; no registry serves it):
// the folders and files under the "root" extra, largest first, each with its size; a folder opens
// on a tap and Back goes up again. The "title" extra is the screen's title.
package com.diskusage;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.DiskNode;

public class DiskUsage extends Activity {
    private ListView list;
    private DiskNode top;
    private final ArrayList<DiskNode> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        list = new ListView(this);
        list.setOnItemClickListener((parent, view, position, id) -> {
            DiskNode node = shown.get(shown.size() - 1).children.get(position);
            if (!node.children.isEmpty()) {
                show(node);
            }
        });
        setContentView(list);
        new Thread(() -> {
            DiskNode tree = scan();
            runOnUiThread(() -> {
                top = tree;
                show(tree);
            });
        }).start();
    }

    /** The tree this screen shows. */
    protected DiskNode scan() {
        return DiskNode.scan(new File(getIntent().getStringExtra("root")));
    }

    DiskNode find(String query) {
        return top == null ? null : top.find(query);
    }

    void show(DiskNode node) {
        shown.add(node);
        List<String> rows = new ArrayList<>();
        for (DiskNode child : node.children) {
            rows.add(child.name + "  " + Formatter.formatFileSize(this, child.size));
        }
        setTitle(node.name + "  " + Formatter.formatFileSize(this, node.size));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onBackPressed() {
        if (shown.size() > 1) {
            shown.remove(shown.size() - 1);
            show(shown.remove(shown.size() - 1));
        } else {
            super.onBackPressed();
        }
    }
}
