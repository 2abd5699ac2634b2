// Part of the stand-in for the DiskUsage app embedded in the program (com.diskusage; no registry
// serves it): the installed apps, largest first, each with the size of its package files.
package com.diskusage;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.DiskNode;

public class AppUsage extends DiskUsage {
    @Override
    protected DiskNode scan() {
        List<DiskNode> apps = new ArrayList<>();
        long total = 0;
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            long size = info.sourceDir == null ? 0 : new File(info.sourceDir).length();
            apps.add(new DiskNode(String.valueOf(info.loadLabel(getPackageManager())), info.sourceDir, size, new ArrayList<>()));
            total += size;
        }
        apps.sort((a, b) -> Long.compare(b.size, a.size));
        return new DiskNode(getIntent().getStringExtra("title"), null, total, apps);
    }
}
