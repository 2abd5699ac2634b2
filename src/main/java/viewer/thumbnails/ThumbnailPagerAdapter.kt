/*
 * A RecyclerView adapter that shows one thumbnail and page number for each page of the comic
 * container's page source. The container is held weakly and read fresh on every count and bind, so
 * once it is collected the count becomes 0 and binds do nothing. Folder sources load each page
 * from a file URI through ImageLoader. Other sources go through ArchiveImageDisplay using the
 * container's root file. Taps report the adapter position to the listener, and recycling clears
 * the view's drawable.
 */
package viewer.thumbnails

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comic.zip.FolderPageSource
import app.comic.zip.PageSource
import java.io.File
import java.lang.ref.WeakReference
import comicview.ComicViewerContainer
import org.dalvero.zipperplus.R
import org.test.flashtest.util.AppLog
import org.test.flashtest.util.DensityUtil
import app.image.ArchiveImageDisplay
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize

class ThumbnailPagerAdapter(activity: ComicViewerContainer, listener: OnPageSelectedListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnPageSelectedListener {
        fun onPageSelected(index: Int)
    }

    val imageLoader = ImageLoader.getInstance()
    /**
     * A weak reference, so this adapter does not keep the activity alive. Every use must handle a
     * null container.
     */
    private val containerRef = WeakReference(activity)
    private val listener = listener
    private val displayOptions = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build()
    /**
     * A square target of 120dp in pixels, passed only to ArchiveImageDisplay for archive entries.
     */
    private val imageSize = DensityUtil.dpToPx(120f).toInt().let { ImageSize(it, it) }

    override fun getItemCount(): Int {
        // Returns 0 when the container is gone or has no page source.
        return containerRef.get()?.getPageSource()?.getCount() ?: 0
    }

    fun refresh() {
        // Rebinds every item, because the adapter keeps no copy of the pages.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindThumbnail(holder as ThumbnailViewHolder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        recycleThumbnail(holder as ThumbnailViewHolder)
    }

    fun bindThumbnail(holder: ThumbnailViewHolder, position: Int) {
        val container = containerRef.get()
        val pages = container?.getPageSource()
        // Skips positions at or beyond the current count, in case the page source has shrunk since
        // the last notify.
        if (pages != null && position < pages.getCount()) {
            holder.bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.comicviewer_item_thumbnail, parent, false)
        return ThumbnailViewHolder(view)
    }

    fun recycleThumbnail(holder: ThumbnailViewHolder) {
        // The base onViewRecycled is called here because the onViewRecycled override delegates to
        // this method.
        super.onViewRecycled(holder)
        holder.recycle()
    }

    inner class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnailImage: ImageView = itemView.findViewById(R.id.thumbnailImage)
        private val pageNumberView: TextView = itemView.findViewById(R.id.pageNumber)

        init {
            itemView.setOnClickListener { v -> onItemClick(v) }
        }

        private fun onItemClick(v: View) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) when the item was removed,
            // and that value is passed on as is.
            listener?.onPageSelected(getAdapterPosition())
        }

        fun bind(position: Int) {
            // Labels are 1-based, so position 0 shows "1".
            pageNumberView.setText((position + 1).toString())
            // Clears the old image first, so a reused view does not show another page while the
            // new one loads.
            thumbnailImage.setImageDrawable(null)
            
            val container = containerRef.get()
            val pages = container?.getPageSource()
            val archiveFile = container?.getRootFile()
            if (container != null && pages != null && archiveFile != null && position < pages.getCount()) {
                try {
                    val entryName = pages.getEntryName(position)
                    AppLog.logDebug("ThumbnailPagerAdapter", "Loading thumbnail at position $position: $entryName")
                    
                    if (pages is FolderPageSource) {
                        // For folder sources the entry name is used directly as a file path.
                        val uri = Uri.fromFile(File(entryName))
                        imageLoader.displayImage(uri.toString(), thumbnailImage, displayOptions, null)
                    } else {
                        ArchiveImageDisplay.showArchiveEntry(
                            imageLoader,
                            archiveFile,
                            entryName!!,
                            pages,
                            thumbnailImage,
                            displayOptions,
                            imageSize,
                            position,
                            null
                        )
                    }
                } catch (e: Exception) {
                    // Failures are only logged, so one bad page does not stop other thumbnails
                    // from binding.
                    AppLog.logThrowable(e)
                }
            }
        }

        fun recycle() {
            val drawable = thumbnailImage.drawable
            if (drawable != null) {
                // Detaches the drawable's callback so it no longer refers to this view after
                // recycling.
                drawable.setCallback(null)
            }
            thumbnailImage.setImageDrawable(null)
        }
    }
}
