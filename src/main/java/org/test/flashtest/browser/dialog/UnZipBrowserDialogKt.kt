/*
 * Extension helpers that connect the breadcrumb view's clicks to UnZipBrowserDialog, loading the
 * clicked directory as an absolute File.
 */
package org.test.flashtest.browser.dialog

import java.io.File

import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView

fun UnZipBrowserDialog.navigateToPath(clickedPath: String) {
    resetScrollPosition()
    // 去除点击路径的末尾斜杠
    val cleanPath = clickedPath.trimEnd(File.separatorChar)
    // A relative path gets a leading slash, e.g. "storage/emulated/" becomes "/storage/emulated";
    // an input of only separators reduces to "/".
    val finalPath = if (!cleanPath.startsWith("/")) {
        "/$cleanPath"
    } else cleanPath
    val fullPath = File(finalPath)
    loadDirectory(fullPath, currentDir)
}

fun UnZipBrowserDialog.bindPathListener() {
    pathNavigationView.setOnPathClickListener(object : PathNavigationView.PathClickListener {
        override fun onPathClick(fullPath: String, index: Int) {
            this@bindPathListener.navigateToPath(fullPath)
        }
    })
}
