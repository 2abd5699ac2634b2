/*
 * Installs the SearchResult built after a delete in the activity. applyResult first saves the
 * list's scroll position. It then replaces the activity's duplicateMap, duplicateList and
 * totalFileCount with the result's objects, refreshes the adapter, ends selection mode, and
 * restores the scroll position shortly afterwards. Task errors are only logged, so the old data
 * stays on screen.
 */
package org.test.flashtest.sdcardcleaner;

import android.view.View;

import task.ProgressTask;

import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;

class ProgressResultCallback implements ProgressTask.ResultCallback {
    private static final String TAG = "FindDuplicateFileActivity";

    final DeleteConfirmedCallback owner;

    ProgressResultCallback(DeleteConfirmedCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onError(Throwable e) {
        AppLog.logErrorWithThrowable(TAG, "=== 비동기 작업 오류 발생 ===", e);
    }

    @Override
    public void onResult(Object result) {
        FindDuplicateFileActivity.SearchResult searchResult = (FindDuplicateFileActivity.SearchResult) result;
        applyResult(searchResult);
    }

    /**
     * Runs 200 ms after the data swap so the list has processed the change first. The activity may
     * be finishing by then, so that is checked. A negative saved position is clamped to 0.
     */
    private void restoreScrollPosition(final int scrollPos, final int viewTop) {
        if (owner.resultCallback.activity.isFinishing()) {
            AppLog.logTrace(TAG, "Activity가 종료되어 스크롤 복원 중단");
            return;
        }
        AppLog.logDebug(TAG, "스크롤 위치 복원 - scrollPos: " + scrollPos + ", viewTop: " + viewTop);
        owner.resultCallback.activity.listView.setSelectionFromTop(scrollPos < 0 ? 0 : scrollPos, viewTop);
    }

    public void applyResult(FindDuplicateFileActivity.SearchResult result) {
        AppLog.logDebug(TAG, "=== onResult 시작 ===");

        // The result can arrive after the activity has closed, so no views are touched in that
        // case.
        if (ActivityUtils.isActivityGone(owner.resultCallback.activity)) {
            AppLog.logTrace(TAG, "Activity가 종료되어 결과 처리 중단");
            return;
        }

        AppLog.logDebug(TAG, "결과 데이터 - duplicateMap: " + result.duplicateMap.size()
                + ", duplicateList: " + result.duplicateList.size()
                + ", totalFileCount: " + result.totalCount);

        // 스크롤 위치 저장
        final int scrollPos = owner.resultCallback.activity.listView.getFirstVisiblePosition();
        // The first visible flat position and the pixel offset of the top row are saved so that
        // the same row can be restored after the change; with no rows the offset stays 0.
        int top = 0;
        View topView = owner.resultCallback.activity.listView.getChildAt(0);
        if (topView != null) {
            top = topView.getTop();
        }
        final int viewTop = top;
        AppLog.logDebug(TAG, "스크롤 위치 저장 - scrollPos: " + scrollPos + ", viewTop: " + viewTop);

        AppLog.logDebug(TAG, "데이터 교체 시작 - 기존 mDuplicateMap: " + owner.resultCallback.activity.duplicateMap.size()
                + ", 기존 mDuplicateList: " + owner.resultCallback.activity.duplicateList.size());

        // The fields are reassigned rather than refilled. The adapter reads them on every call, so
        // it sees the new objects once notified.
        owner.resultCallback.activity.duplicateMap = result.duplicateMap;
        owner.resultCallback.activity.duplicateList = result.duplicateList;
        owner.resultCallback.activity.totalFileCount = result.totalCount;

        AppLog.logDebug(TAG, "데이터 교체 완료 - 새 mDuplicateMap: " + owner.resultCallback.activity.duplicateMap.size()
                + ", 새 mDuplicateList: " + owner.resultCallback.activity.duplicateList.size()
                + ", mTotalFileCount: " + owner.resultCallback.activity.totalFileCount);

        AppLog.logDebug(TAG, "어댑터 업데이트 시작");
        owner.resultCallback.activity.listAdapter.setDirty(true);
        owner.resultCallback.activity.listAdapter.notifyDataSetChanged();
        AppLog.logDebug(TAG, "어댑터 업데이트 완료");

        // 스크롤 위치 복원
        owner.resultCallback.activity.listView.postDelayed(() -> restoreScrollPosition(scrollPos, viewTop), 200);

        AppLog.logDebug(TAG, "선택 모드 해제");
        // Passing true clears any checks still set on the surviving files, since their objects are
        // shared with the old data.
        owner.resultCallback.activity.finishActionMode(true);

        AppLog.logDebug(TAG, "=== onResult 완료 ===");
        return;
    }

}
