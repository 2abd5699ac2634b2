/*
 * A rounded-corner dialog that offers opening a file, opening the gallery, or picking from recent
 * comic history entries. The companion `show` stores the three callbacks and then shows the
 * dialog, which runs `onCreate`: the layout is inflated, views and listeners are bound, and the
 * history query starts in the background. A button or row click invokes the matching callback and
 * then dismisses the dialog, and dismissal clears the history list.
 */
package org.test.flashtest.viewer.comic.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.dialog.DialogHelper
import app.history.ComicHistoryDao
import app.history.ComicHistoryEntry
import java.util.Vector
import org.dalvero.zipperplus.R
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.customview.roundcorner.RoundCornerDialog
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.ThemeUtils
import task.FallbackTask

/** 코믹 뷰어 시작 시 파일/갤러리 열기와 최근 기록을 보여주는 대화상자 */
class ComicStartDialog(private val activity: Activity) : RoundCornerDialog(activity),
    DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Read once at construction; `onCreate` uses it to pick info icon index 2 for a light theme
     * and 0 otherwise.
     */
    private val useRoundStyle = ThemeUtils.isLightTheme(activity)
    /**
     * The same list instance is handed to the adapter, so clearing or filling it and then calling
     * `notifyDataSetChanged` refreshes the rows.
     */
    private val history = mutableListOf<ComicHistoryEntry>()
    /**
     * These lateinit views are assigned in `initViews` during `onCreate`; touching them earlier
     * throws.
     */
    private lateinit var historyList: ListView
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var btnOpenFile: Button
    private lateinit var btnOpenGallery: Button
    /**
     * Null until `show` assigns them; the null-safe `invoke` calls mean a dialog shown another way
     * just dismisses on click.
     */
    private var fileOpenCallback: (() -> Unit)? = null
    private var galleryOpenCallback: (() -> Unit)? = null
    private var historySelectCallback: ((String) -> Unit)? = null
    private lateinit var dao: ComicHistoryDao

    companion object {
        fun show(
            activity: Activity,
            title: String,
            onFileOpen: () -> Unit,
            onGalleryOpen: () -> Unit,
            onHistorySelect: (String) -> Unit
        ): ComicStartDialog {
            return ComicStartDialog(activity).apply {
                // The window feature must be requested before `setContentView`, which `onCreate`
                // only reaches once `show()` runs below.
                window?.requestFeature(Window.FEATURE_LEFT_ICON)
                setTitle(title)
                fileOpenCallback = onFileOpen
                galleryOpenCallback = onGalleryOpen
                historySelectCallback = onHistorySelect
                show()
            }
        }
    }

    init {
        setOnCancelListener(this)
        setOnDismissListener(this)
    }

    private fun initViews() {
        historyList = findViewById(R.id.historyList)
        historyList.emptyView = findViewById(R.id.emptyView)
        historyAdapter = HistoryAdapter(activity, history)
        historyList.adapter = historyAdapter
        btnOpenFile = findViewById(R.id.btnOpenFile)
        btnOpenGallery = findViewById(R.id.btnOpenGallery)
    }

    private fun loadHistory() {
        dao = ComicHistoryDao(ImageViewerApp.historyDb)
        // The DAO query runs through FallbackTask; its listener accepts only a non-empty Vector,
        // so an empty or unexpected result leaves the list empty and the empty view visible.
        FallbackTask({ dao.queryEntries(0, 5) }, object : FallbackTask.ResultListener {
            override fun onError(t: Throwable?) {
                t?.let { AppLog.logThrowable(it) }
            }

            override fun onResult(result: Any?) {
                if (result is Vector<*> && result.isNotEmpty()) {
                    history.clear()
                    // Elements that are not ComicHistoryEntry are dropped by the filter.
                    history.addAll(result.filterIsInstance<ComicHistoryEntry>())
                    historyAdapter.notifyDataSetChanged()
                }
            }
        }).execute()
    }

    private fun bindListeners() {
        historyList.setOnItemClickListener { _, _, position, _ ->
            if (position in history.indices) {
                val entry = history[position]
                // The path is passed before `dismiss()`, because `onDismiss` clears `history`.
                historySelectCallback?.invoke(entry.path)
                dismiss()
            }
        }
        btnOpenFile.setOnClickListener(this)
        btnOpenGallery.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnOpenFile -> {
                fileOpenCallback?.invoke()
                dismiss()
            }
            R.id.btnOpenGallery -> {
                galleryOpenCallback?.invoke()
                dismiss()
            }
        }
    }

    /**
     * Nothing extra is done on cancel; the dismiss listener still clears the list.
     */
    override fun onCancel(dialog: DialogInterface?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comicviewer_start_dialog)
        val iconId = if (useRoundStyle) DialogHelper.getInfoIcon(2) else DialogHelper.getInfoIcon(0)
        window?.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId)
        // The dialog fills the screen width, while its height wraps the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Views must be bound before the listeners are set and before the history result calls
        // `historyAdapter.notifyDataSetChanged`.
        initViews()
        bindListeners()
        loadHistory()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        history.clear()
    }

    private inner class HistoryAdapter(
        context: Context,
        private val items: MutableList<ComicHistoryEntry>
    ) : ArrayAdapter<ComicHistoryEntry>(context, R.layout.comic_start_list_row, items) {
        private val inflater = LayoutInflater.from(context)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused when one is given; otherwise a row is inflated without
            // being attached to the parent.
            val view = convertView ?: inflater.inflate(R.layout.comic_start_list_row, parent, false)
            getItem(position)?.let { entry ->
                val nameView = view.findViewById<TextView>(R.id.historyFileName)
                val pathView = view.findViewById<TextView>(R.id.historyFilePath)
                // Shows the part after the last slash, e.g. "/sdcard/comics/vol1.zip" becomes
                // "vol1.zip"; a path without a slash is shown whole.
                nameView.text = entry.path.substringAfterLast("/", entry.path)
                pathView.text = entry.path
                // Marks the path view as selected, which a TextView needs before it can scroll as
                // a marquee.
                pathView.isSelected = true
            }
            return view
        }
    }
}
