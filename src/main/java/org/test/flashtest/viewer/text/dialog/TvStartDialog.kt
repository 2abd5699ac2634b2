package org.test.flashtest.viewer.text.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.dialog.DialogHelper
import app.store.HistoryDao
import app.store.HistoryEntry
import java.util.Vector
import org.dalvero.zipperplus.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.ThemeUtils
import task.FallbackTask

/** Text viewer start: open a file, open the text album, or reopen a file from the history. */
class TvStartDialog(private val activity: Activity) : RoundCornerDialog(activity), View.OnClickListener {
    private val history = mutableListOf<HistoryEntry>()
    private lateinit var historyAdapter: ArrayAdapter<HistoryEntry>
    private var fileOpenCallback: (() -> Unit)? = null
    private var albumOpenCallback: (() -> Unit)? = null
    private var historySelectCallback: ((String) -> Unit)? = null

    companion object {
        @JvmStatic
        fun show(
            activity: Activity,
            title: String,
            onFileOpen: () -> Unit,
            onAlbumOpen: () -> Unit,
            onHistorySelect: (String) -> Unit,
        ): TvStartDialog {
            return TvStartDialog(activity).apply {
                window?.requestFeature(Window.FEATURE_LEFT_ICON)
                setTitle(title)
                fileOpenCallback = onFileOpen
                albumOpenCallback = onAlbumOpen
                historySelectCallback = onHistorySelect
                show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comicviewer_start_dialog)
        val iconId = if (ThemeUtils.isLightTheme(activity)) DialogHelper.getInfoIcon(2) else DialogHelper.getInfoIcon(0)
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val historyList = findViewById<ListView>(R.id.historyList)
        historyList.emptyView = findViewById(R.id.emptyView)
        historyAdapter = object : ArrayAdapter<HistoryEntry>(activity, R.layout.comic_start_list_row, history) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.comic_start_list_row, parent, false)
                getItem(position)?.let { entry ->
                    view.findViewById<TextView>(R.id.historyFileName).text = entry.name
                    view.findViewById<TextView>(R.id.historyFilePath).text = entry.filePath
                }
                return view
            }
        }
        historyList.adapter = historyAdapter
        historyList.setOnItemClickListener { _, _, position, _ ->
            if (position in history.indices) {
                historySelectCallback?.invoke(history[position].filePath)
                dismiss()
            }
        }
        findViewById<Button>(R.id.btnOpenFile).setOnClickListener(this)
        findViewById<Button>(R.id.btnOpenGallery).apply {
            setText(R.string.text_album)
            setOnClickListener(this@TvStartDialog)
        }
        FallbackTask({ HistoryDao(ImageViewerApp.imageLoader).listRecent() }, object : FallbackTask.ResultListener {
            override fun onError(error: Throwable?) {
                error?.let { AppLog.logThrowable(it) }
            }

            override fun onResult(result: Any?) {
                val list = result as? Vector<*> ?: return
                history.clear()
                list.filterIsInstance<HistoryEntry>().forEach { history.add(it) }
                historyAdapter.notifyDataSetChanged()
            }
        }).execute()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnOpenFile -> fileOpenCallback?.invoke()
            R.id.btnOpenGallery -> albumOpenCallback?.invoke()
        }
        dismiss()
    }
}
