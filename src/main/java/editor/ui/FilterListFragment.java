/*
 * Shows a horizontal strip of filter previews for one image and reports the chosen filter to the
 * host activity. The image path travels through the fragment arguments. onCreateView builds the
 * RecyclerView over a fresh list, decodes the image and starts a ThumbnailTask, which refills that
 * list in place. Adapter taps arrive in onFilterSelected and go to the host captured in onAttach.
 */
package editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listen.LifecycleListener;
import app.ui.ArgsClearingFragment;
import editor.adapter.FilterAdapter;
import editor.catalog.FilterCatalog;
import editor.filter.ImageFilter;
import editor.thumbnail.ThumbnailBuilder;
import editor.thumbnail.ThumbnailItem;
import ui.decor.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.StringUtils;

public class FilterListFragment extends ArgsClearingFragment implements FilterAdapter.FilterListener, LifecycleListener {

    private RecyclerView recyclerView;
    private FilterSelectionListener host;

    private String imagePath;
    private FilterAdapter adapter;
    /**
     * Created in onCreateView and handed to the adapter; the task clears and refills this same
     * object instead of assigning a new list.
     */
    private List<ThumbnailItem> filters;

    /**
     * The latest thumbnail task; generateThumbnails stops any earlier one before replacing it.
     */
    private ThumbnailTask thumbnailTask;

    public interface FilterSelectionListener {
        void onFilterSelected(ImageFilter filter);
    }

    /**
     * Turns one source bitmap into the thumbnail list: doInBackground delegates to
     * generateFilters, and onPostExecute delegates to applyResults.
     */
    class ThumbnailTask extends CommonTask2<Bitmap, Void, List<ThumbnailItem>> {
        protected List<ThumbnailItem> generateFilters(Bitmap... bitmapParams) {
            if (isStopped()) {
                return null;
            }
            try {
                List<ThumbnailItem> list = new ArrayList<>();
                Bitmap srcImg = null;
                if (bitmapParams != null && bitmapParams.length > 0) {
                    srcImg = bitmapParams[0];
                }
                // Every entry shares this one 100 x 100 copy, scaled without filtering. A null or
                // missing source makes createScaledBitmap throw, and the catch below turns that
                // into a logged null result.
                Bitmap mImage = Bitmap.createScaledBitmap(srcImg, 100, 100, false);
                if (mImage == null) {
                    return null;
                }
                ThumbnailBuilder builder = new ThumbnailBuilder();
                // The first entry gets no imageFilter, so it stands for the unfiltered image. With
                // five catalog filters the builder receives six entries, with this one first.
                ThumbnailItem filter = new ThumbnailItem();
                filter.image = mImage;
                filter.name = getString(R.string.filter_normal);
                builder.addThumbnail(filter);
                // get available filter
                List<ImageFilter> brushList = FilterCatalog.getFilters(getActivity());
                for (ImageFilter brush : brushList) {
                    filter = new ThumbnailItem();
                    filter.image = mImage;
                    filter.imageFilter = brush;
                    filter.name = brush.getName();
                    builder.addThumbnail(filter);
                }
                list.addAll(builder.processThumbnails(getActivity()));
                return list;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        protected void applyResults(List<ThumbnailItem> filters) {
            super.onPostExecute(filters);
            try {
                if (isStopped()) {
                    return;
                }
                // The parameter shadows the field, hence the qualified names; the field's list is
                // refilled in place so it stays the object the adapter was built with.
                FilterListFragment.this.filters.clear();
                // A null result makes addAll throw; the catch logs it and the list stays empty
                // after the clear.
                FilterListFragment.this.filters.addAll(filters);

                FilterListFragment.this.adapter.notifyDataSetChanged();

            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                // Runs even after the early return: it marks the task finished and clears the
                // incoming list. Its items were already copied into the field's list, so the
                // adapter's data survives.
                stopRequested = true;
                if (filters != null) {
                    filters.clear();
                }
            }
        }

        @Override
        protected List<ThumbnailItem> doInBackground(Bitmap... maps) {
            return generateFilters(maps);
        }

        @Override
        protected void onPostExecute(List<ThumbnailItem> filters) {
            applyResults(filters);
        }
    }

    public FilterListFragment() {
    }

    public static FilterListFragment newInstance(String imgPath) {
        Bundle args = new Bundle();
        args.putString("img_path", imgPath);
        FilterListFragment fragment = new FilterListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onShow() {
    }

    public void onHide() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FilterSelectionListener, or this cast throws
        // ClassCastException during attach.
        host = (FilterSelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("img_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ph_ed_fragment_filters_list, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        filters = new ArrayList<>();
        adapter = new FilterAdapter(getActivity(), filters, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Converts 8 dp to pixels and truncates: at a density of 2.0 this gives 16 px between
        // items.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new SpacingItemDecoration(space));
        recyclerView.setAdapter(adapter);

        // With no image path the strip stays empty until generateThumbnails is called from
        // outside.
        if (StringUtils.isNotEmpty(imagePath)) {
            Bitmap image = BitmapUtils.decodeMutableUpright(getContext(), imagePath, 100);
            generateThumbnails(image);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbnailTask != null) {
            thumbnailTask.stopTask();
        }
    }

    @Override
    public void onFilterSelected(ImageFilter filter) {
        if (host != null) {
            host.onFilterSelected(filter);
        }
    }

    public void generateThumbnails(Bitmap bitmap) {
        if (thumbnailTask != null) {
            thumbnailTask.stopTask();
        }
        thumbnailTask = new ThumbnailTask();
        thumbnailTask.startTask(bitmap);
    }

    public void scrollToStart() {
        if (adapter != null) {
            adapter.resetSelection();
        }
        // recyclerView is set only in onCreateView, so call this after the view exists.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }
}
