/*
 * Builds and shows the list of activities that can handle an intent, as a RecyclerView adapter for
 * ResolverActivityEx. The constructor copies the intent and starts a FallbackTask that runs
 * buildList in the background. The task's result replaces items, refreshes the view and fires the
 * pending LoadCallback once. buildList takes the supplied resolve list, or queries the package
 * manager and drops entries the caller may not use and this app itself. It keeps only entries that
 * match the top entry, sorts them by name, then emits initial intents, an optional built-in HTML
 * viewer and the grouped resolved entries. ItemViewHolder binds each row and highlights the filter
 * text, while SearchTask scrolls to the first label that contains the filter.
 */
package belviren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.LocalWebViewActivity;
import task.FallbackTask;

public class ResolverListAdapter extends RecyclerView.Adapter {
    /**
     * Caller uid checked against each activity's permission, but only when the list is queried
     * here rather than supplied.
     */
    final int launchedFromUid;
    ResolverActivityEx activity;
    /**
     * DisplayResolveInfo entries in display order; null until the first load reports, and
     * getItemCount reports 0 until then.
     */
    List items;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    /**
     * Set by setFilter; while non-empty, bind highlights its match inside each label.
     */
    String filterText;
    private SearchTask searchTask;
    private final Intent baseIntent;
    private final Intent[] initialIntents;
    /**
     * When non-null, buildList uses this list instead of querying and skips the permission and
     * self filtering; entries below the top match are removed from it in place.
     */
    private final List resolveList;
    /**
     * The trimmed, sorted list of the last build that ran to completion; it stays unchanged when a
     * build returns early.
     */
    private List resolvedList;
    private final LayoutInflater inflater;
    private FallbackTask fallbackTask;
    /**
     * Cleared after it is called, so each load notifies its callback at most once, with the item
     * count or 0 on error.
     */
    private LoadCallback loadCallback;
    /**
     * Updated by click and long-click on a row that exists; starts at NO_POSITION.
     */
    int selectedPosition = RecyclerView.NO_POSITION;

    public ResolverListAdapter(ResolverActivityEx activity, Intent baseIntent, Intent[] intents, List rList, int launchedFromUid, LoadCallback callback) {
        this.activity = activity;
        // Copied so that clearing the component below leaves the caller's intent untouched;
        // without a component the query returns every matching activity instead of one explicit
        // target.
        this.baseIntent = new Intent(baseIntent);
        this.baseIntent.setComponent(null);
        this.initialIntents = intents;
        this.resolveList = rList;
        this.launchedFromUid = launchedFromUid;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loading starts at once, so items stay null until the background task reports.
        startLoading(callback);
    }

    /**
     * Only one build runs at a time: the previous task is cancelled and replaced, and buildList
     * checks the fallbackTask field to stop early.
     */
    private void startLoading(LoadCallback callback) {
        loadCallback = callback;
        if (fallbackTask != null) {
            fallbackTask.cancel();
            fallbackTask = null;
        }
        fallbackTask = new FallbackTask(this::buildList, new FallbackTask.ResultListener() {
            @Override
            public void onResult(Object object) {
                applyResult((List) object);
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logThrowable(e);
                // An empty list rather than null keeps getItem and bindViewHolder usable after a
                // failed build.
                items = new ArrayList();
                notifyDataSetChanged();
                if (loadCallback != null) {
                    loadCallback.onLoaded(0);
                    loadCallback = null;
                }
            }

            public void applyResult(List result) {
                items = result;
                notifyDataSetChanged();
                if (loadCallback != null) {
                    loadCallback.onLoaded(items.size());
                    loadCallback = null;
                }
            }
        });
        fallbackTask.execute();
    }

    /**
     * Used by refresh as its callback; closes the activity when a reload leaves no entries,
     * deciding from items rather than from count.
     */
    private void finishIfEmpty(int count) {
        if (items != null) {
            if (items.size() == 0) {
                activity.finish();
            }
        }
    }

    private List buildList() {
        List result = new ArrayList();
        // This check recurs through the method; once the task is finished the partial result is
        // returned and resolvedList is not updated.
        if (fallbackTask != null && fallbackTask.isFinished()) return result;
        List rList = resolveList;
        if (rList == null) {
            // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT.
            int flags = PackageManager.MATCH_DEFAULT_ONLY;

            if (activity.needResolvedFilter) {
                // GET_RESOLVED_FILTER fills ResolveInfo.filter, requested only when the activity
                // asks for it.
                flags |= PackageManager.GET_RESOLVED_FILTER;
            }
            rList = activity.packageManager.queryIntentActivities(baseIntent, flags);

            // Filter out any activities that the launched uid does not
            // have permission for.
            if (rList != null) {
                // Walks backwards so removing an entry does not shift the indexes still to be
                // visited.
                for (int i = rList.size() - 1; i >= 0; i--) {
                    if (fallbackTask != null && fallbackTask.isFinished()) return result;
                    ActivityInfo ai = ((ResolveInfo) rList.get(i)).activityInfo;
                    int granted = activity.checkComponentPermission(ai.permission, launchedFromUid,
                            ai.applicationInfo.uid, ai.exported);
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        // Access not allowed!
                        rList.remove(i);
                        continue;
                    }
                    //drop myself from the list
                    if (activity.getPackageName().equals(ai.packageName)) {
                        rList.remove(i);
                    }
                }
            }
        }
        if ((rList != null) && (rList.size() > 0)) {
            if (fallbackTask != null && fallbackTask.isFinished()) return result;
            // Only display the first matches that share the priority and
            // default flag of the top match.
            ResolveInfo r0 = (ResolveInfo) rList.get(0);
            int N = rList.size();
            // Everything from the first entry whose priority or default flag differs from entry 0
            // is removed, even later entries that would match again. For priorities [5,5,0,5], the
            // mismatch at i=2 removes indexes 2 and 3, so N becomes 2.
            for (int i = 1; i < N; i++) {
                ResolveInfo ri = (ResolveInfo) rList.get(i);
                if (r0.priority != ri.priority ||
                        r0.isDefault != ri.isDefault) {
                    while (i < N) {
                        rList.remove(i);
                        N--;
                    }
                }
            }

            // Sorting by display name places equal labels next to each other, which the grouping
            // pass below relies on.
            if (N > 1) {
                Collections.sort(rList, new ResolveInfo.DisplayNameComparator(activity.packageManager));
            }

            // First put the initial items at the top.
            if (initialIntents != null) {
                // Initial intents go into the result first, ahead of the built-in viewer and
                // resolved entries; null intents and intents that resolve to no activity are
                // skipped.
                for (Intent ii : initialIntents) {
                    if (fallbackTask != null && fallbackTask.isFinished()) return result;
                    if (ii == null) {
                        continue;
                    }
                    ActivityInfo ai = ii.resolveActivityInfo(
                            activity.getPackageManager(), 0);
                    if (ai == null) {
                        AppLog.logTrace("ResolverActivity", "No activity found for " + ii);
                        continue;
                    }
                    ResolveInfo ri = new ResolveInfo();
                    ri.activityInfo = ai;
                    // A LabeledIntent supplies its own source package, label and icon, which
                    // replace the activity's when the label is loaded below.
                    if (ii instanceof LabeledIntent) {
                        LabeledIntent li = (LabeledIntent) ii;
                        ri.resolvePackageName = li.getSourcePackage();
                        ri.labelRes = li.getLabelResource();
                        ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                        ri.icon = li.getIconResource();
                    }
                    ResolverActivityEx.DisplayResolveInfo dri =
                            new ResolverActivityEx.DisplayResolveInfo(ri,
                                    ri.loadLabel(activity.getPackageManager()),
                                    null, ii);
                    result.add(dri);
                }
            }

            // Offer the built-in web viewer for HTML content.
            String ext = "";
            if (baseIntent != null) {
                if (baseIntent.getData() != null && baseIntent.getData().getLastPathSegment() != null) {
                    ext = baseIntent.getData().getLastPathSegment().toLowerCase();
                }
            }
            if (ext.endsWith(".html") || ext.endsWith(".htm") || (baseIntent != null && "text/html".equals(baseIntent.getType()))) {
                ResolveInfo ri = new ResolveInfo();
                ComponentName cn = new ComponentName(activity, LocalWebViewActivity.class);
                Intent iiFake = null;
                try {
                    // An explicit VIEW intent aimed at the in-app viewer, with the same data and
                    // type as the request.
                    iiFake = new Intent(activity, LocalWebViewActivity.class);
                    iiFake.setAction("android.intent.action.VIEW");
                    iiFake.setDataAndType(baseIntent.getData(), baseIntent.getType());

                    PackageManager pm = activity.getPackageManager();
                    // getActivityInfo throws when the component is not declared; the catch below
                    // logs that and leaves the entry out.
                    ActivityInfo ai = pm.getActivityInfo(cn, 0);
                    ri.activityInfo = ai;
                    ri.resolvePackageName = ai.packageName;
                    ri.labelRes = ai.labelRes;
                    ri.nonLocalizedLabel = ai.nonLocalizedLabel;
                    ri.icon = ai.getIconResource();

                    ResolverActivityEx.DisplayResolveInfo dri = new ResolverActivityEx.DisplayResolveInfo(ri, ri.loadLabel(activity.getPackageManager()), null, iiFake);
                    result.add(dri);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }


            // Check for applications with same name and use application name or
            // package name if necessary
            ResolveInfo r = (ResolveInfo) rList.get(0);
            CharSequence lastLabel = r.loadLabel(activity.packageManager);
            // Reset for every build; addGroupedItems sets it again whenever a group holds more
            // than one entry.
            activity.showSubLabels = false;
            int start = 0;
            for (int i = 1; i < N; i++) {
                if (fallbackTask != null && fallbackTask.isFinished()) return result;
                CharSequence label;
                // An empty label is compared by package name, while the application label is what
                // gets displayed.
                if (TextUtils.isEmpty(lastLabel)) {
                    lastLabel = r.activityInfo.packageName;
                    label = r.activityInfo.applicationInfo.loadLabel(activity.packageManager);
                } else {
                    label = lastLabel;
                }
                ResolveInfo ri = (ResolveInfo) rList.get(i);
                CharSequence nextLabel = ri.loadLabel(activity.packageManager);
                // A null label falls back to the package name, so the equals test below never
                // receives null.
                if (nextLabel == null) {
                    nextLabel = ri.activityInfo.packageName;
                }
                if (!nextLabel.equals(lastLabel)) {
                    addGroupedItems(rList, start, i - 1, r, label, result);
                    start = i;
                    r = ri;
                    lastLabel = nextLabel;
                }
            }
            // Flushes the last run, which the loop never closes because it emits a group only when
            // the label changes.
            addGroupedItems(rList, start, N - 1, r, lastLabel, result);
        }
        // Reached only when the build was not stopped early; it holds null or the trimmed list
        // when there was nothing to show.
        resolvedList = rList;
        return result;
    }

    /**
     * Emits entries start..end inclusive, which all share label. One entry gets no sub-label.
     * Otherwise each entry gets its application label as sub-label, or every entry gets its
     * package name when any application label is missing or repeated. Two "Open" activities from
     * apps "A" and "B" show A and B; if both come from "A", package names are shown.
     */
    private void addGroupedItems(List rList, int start, int end, ResolveInfo r,
                                 CharSequence label, List result) {
        final int NA = end - start + 1;
        if (NA == 1) {
            // No duplicate labels. Use label for entry at start
            result.add(new ResolverActivityEx.DisplayResolveInfo(r, label, null, null));
        } else {
            activity.showSubLabels = true;
            boolean usePkg = false;
            final CharSequence startApplicationLabel = r.activityInfo.applicationInfo.loadLabel(
                    activity.packageManager);
            if (startApplicationLabel == null) {
                usePkg = true;
            } else {
                // Use package names if any application label is missing or repeated
                Set<CharSequence> duplicates = new HashSet<>();
                duplicates.add(startApplicationLabel);
                for (int j = start + 1; j <= end; j++) {
                    ResolveInfo jRi = (ResolveInfo) rList.get(j);
                    CharSequence jApplicationLabel =
                            jRi.activityInfo.applicationInfo.loadLabel(
                                    activity.packageManager);
                    if (jApplicationLabel == null || duplicates.contains(jApplicationLabel)) {
                        usePkg = true;
                        break;
                    }
                    duplicates.add(jApplicationLabel);
                }
                duplicates.clear();
            }

            for (int k = start; k <= end; k++) {
                ResolveInfo add = (ResolveInfo) rList.get(k);
                if (usePkg) {
                    // Use package name for all entries from start to end
                    result.add(new ResolverActivityEx.DisplayResolveInfo(add,
                            label, add.activityInfo.packageName, null));
                } else {
                    // Use application name for all entries from start to end
                    result.add(new ResolverActivityEx.DisplayResolveInfo(add, label,
                            add.activityInfo.applicationInfo.loadLabel(activity.packageManager), null));
                }
            }
        }
    }

    /**
     * Returns null before the first load; position must lie inside items.
     */
    public ResolveInfo getResolveInfo(int position){
        if (items==null){
            return null;
        }
        ResolverActivityEx.DisplayResolveInfo ri = (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        return ri.resolveInfo;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    /**
     * Rebinding right away updates or clears highlights; the old search is stopped so it cannot
     * scroll after the filter changes, and an empty filter starts no search.
     */
    public void setFilter(String s) {
        filterText = s;
        notifyDataSetChanged();
        if (searchTask != null) {
            searchTask.stopTask();
        }
        if (StringUtils.isNotEmpty(s)) {
            searchTask = new SearchTask();
            searchTask.startTask(s);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Out-of-range positions, including NO_POSITION, give null, which the click handlers use to
     * ignore rows that are not bound.
     */
    public ResolverActivityEx.DisplayResolveInfo getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        }
        return null;
    }

    /**
     * Reloads the list with finishIfEmpty as the callback, so the activity closes if nothing
     * remains to offer.
     */
    public void refresh() {
        getItemCount();
        startLoading(i -> finishIfEmpty(i));
    }

    /**
     * Initial intents and the HTML viewer entry carry their own intent; other entries start from
     * baseIntent. The copy keeps the stored intent free of the added flags and component.
     */
    public Intent intentForPosition(int position) {
        if (items == null) return null;
        ResolverActivityEx.DisplayResolveInfo dri = (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        Intent intent = new Intent(dri.intent != null ? dri.intent : baseIntent);
        // FORWARD_RESULT hands this activity's result target on to the chosen activity, and
        // PREVIOUS_IS_TOP treats the chooser as already gone.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo ai = dri.resolveInfo.activityInfo;
        // The component is always set from the entry's activity, so the launch targets exactly the
        // chosen activity even when the intent carried another one.
        intent.setComponent(new ComponentName(
                ai.applicationInfo.packageName, ai.name));
        return intent;
    }

    public void bindViewHolder(ResolverListAdapter.ItemViewHolder holder, int position) {
        if (position >= 0 && position < items.size()) {
            holder.bind(position, (ResolverActivityEx.DisplayResolveInfo) items.get(position));
        }
    }

    @NonNull
    @Override
    public ResolverListAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.resolve_activity_resolver_list_item, parent, false);
        return new ResolverListAdapter.ItemViewHolder(view);
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface LoadCallback {
        void onLoaded(int size);
    }

    /**
     * Each row listens to its own clicks and forwards them with the current adapter position to
     * the adapter's listeners.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView labelView;
        TextView subLabelView;
        ImageView iconView;

        public ItemViewHolder(View view) {
            super(view);
            labelView = view.findViewById(android.R.id.text1);
            subLabelView = view.findViewById(android.R.id.text2);
            iconView = view.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Highlights the last match of filterText in the lowercased title. For title "Photo Photo"
         * and filter "photo", lastIndexOf gives 6, so characters 6 to 10 are colored.
         */
        public void bind(int position, ResolverActivityEx.DisplayResolveInfo info) {
            if (StringUtils.isNotEmpty(filterText)) {
                String title = info.label.toString();
                if (StringUtils.isNotEmpty(title)) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(title);
                    int index = -1;
                    if (filterText.length() >= 0 && (index = title.toLowerCase().lastIndexOf(filterText)) >= 0) {
                        BackgroundColorSpan bgspan = new BackgroundColorSpan(0xFFEAE646);
                        builder.setSpan(bgspan, index, index + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ForegroundColorSpan fgspan = new ForegroundColorSpan(0xFF606060);
                        builder.setSpan(fgspan, index, index + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        labelView.setText(builder);
                    } else {
                        labelView.setText(info.label);
                    }
                } else {
                    labelView.setText(info.label);
                }
            } else {
                labelView.setText(info.label);
            }

            // Sub-labels appear only when some group needed them and this entry has a non-empty
            // one; otherwise the view is GONE, so recycled rows keep no stale text.
            if (activity.showSubLabels) {
                if (info.subLabel != null && StringUtils.isNotEmpty(info.subLabel.toString())) {
                    subLabelView.setVisibility(View.VISIBLE);
                    subLabelView.setText(info.subLabel);
                } else {
                    subLabelView.setVisibility(View.GONE);
                }
            } else {
                subLabelView.setVisibility(View.GONE);
            }

            // The icon is loaded on first bind and stored on the entry, so later binds reuse it.
            if (info.icon == null) {
                info.icon = activity.loadIconForResolveInfo(info.resolveInfo);
            }
            iconView.setImageDrawable(info.icon);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION while the layout is updating; getItem then
            // returns null and the click is ignored.
            int position = getAdapterPosition();
            if (getItem(position) != null) {
                selectedPosition = position;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (getItem(position) != null) {
                selectedPosition = position;
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    // The long click is consumed only when a listener handled it; otherwise false
                    // lets the view treat it normally.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Finds the first item whose label contains the lowercased filter and scrolls the grid to it;
     * doInBackground only delegates to doInBackground2.
     */
    class SearchTask extends CommonTask3<String, Void, Integer> {

        protected Integer doInBackground2(String... params) {
            try {
                if (params == null || params.length <= 0)
                    return null;
                if (StringUtils.isNotEmpty(params[0]) == false)
                    return null;
                String filter = params[0].toLowerCase();
                for (int i = 0; i < items.size(); i++) {
                    // Polled on each item so that setFilter can stop an outdated search part way
                    // through.
                    if (isStopped())
                        return null;
                    String fName = ((ResolverActivityEx.DisplayResolveInfo) items.get(i)).label.toString();
                    if (StringUtils.isNotEmpty(fName)) {
                        String keyword = fName.toLowerCase();
                        if (keyword.contains(filter)) {
                            return i;
                        }
                    }

                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Null means no match, bad input or an exception, and in all three cases no scroll
            // happens.
            return null;
        }

        @Override
        protected void onPostExecute(Integer fIdx) {
            super.onPostExecute(fIdx);
            try {
                // A search stopped by a newer filter does not scroll, so only the latest filter
                // moves the list.
                if (isStopped())
                    return;
                if (fIdx != null) {
                    if (ActivityUtils.isActivityAlive(activity)) {
                        RecyclerView.LayoutManager manager = activity.recyclerView.getLayoutManager();
                        // Scrolls only under a GridLayoutManager; offset 0 puts the match at the
                        // top edge.
                        if (manager instanceof GridLayoutManager) {
                            ((GridLayoutManager) manager).scrollToPositionWithOffset(fIdx, 0);
                        }
                    }
                }

            } finally {
                // Runs in the finally block, so the stop flag is set however this method leaves.
                stopRequested.set(true);
            }
        }

        @Override
        protected Integer doInBackground(String... filenames) {
            return doInBackground2(filenames);
        }
    }
}
