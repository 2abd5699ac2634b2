/*
 * Rebuilds the duplicate-file data after a delete without changing the activity's own collections
 * until the new copy is ready. buildResult copies the activity's duplicateMap and duplicateList
 * and removes each child whose path is in the deleted list. It then drops groups left with one
 * child or none and counts the files that remain. onConfirmed hands that work to ProgressTask,
 * which reports the SearchResult to ProgressResultCallback, and that callback installs the copies
 * in the activity.
 */
package org.test.flashtest.sdcardcleaner;

import callback.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import task.ProgressTask;

import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask.DuplicateFile;
import org.test.flashtest.util.AppLog;

import model.BigFileItem;

class DeleteConfirmedCallback extends ResultCallback {
    private static final String TAG = "FindDuplicateFileActivity";

    final DeleteResultCallback resultCallback;

    DeleteConfirmedCallback(DeleteResultCallback owner) {
        this.resultCallback = owner;
    }

    /**
     * Only the containers are new; the DuplicateFile objects are shared with the activity. The
     * list of deleted path strings is consumed: each match is removed from it.
     */
    private FindDuplicateFileActivity.SearchResult buildResult(ArrayList list) {
        AppLog.logDebug(TAG, "=== 비동기 작업 시작 ===");

        // 새 데이터 생성
        final HashMap mapCopy = new HashMap(resultCallback.activity.duplicateMap);
        final ArrayList mapList = new ArrayList(resultCallback.activity.duplicateList);
        AppLog.logDebug(TAG, "복사 완료 - mapCopy size: " + mapCopy.size() + ", mapList size: " + mapList.size());

        AppLog.logDebug(TAG, "삭제할 파일 개수: " + list.size());

        // 삭제 처리
        int removedCount = 0;
        int remainingFiles = 0;
        for (Object obj : mapCopy.entrySet()) {
            Map.Entry groupEntry = (Map.Entry) obj;
            // The copied HashMap still points at the activity's child lists, so each entry gets
            // its own list before anything is removed; otherwise the adapter's data would change
            // while this runs.
            ArrayList children = new ArrayList((ArrayList) groupEntry.getValue());
            groupEntry.setValue(children);
            for (int i = 0; i < children.size(); i++) {
                DuplicateFile child = (DuplicateFile) children.get(i);
                if (list.contains(child.getPath())) {
                    AppLog.logDebug(TAG, "리스트에서 제거: " + child.getName());
                    // Removing at i shifts the next child into slot i, so i steps back to recheck
                    // it. Because the path also leaves the list, one listed path removes at most
                    // one child; e.g. group [a, b, c] with list [a, c] ends as [b], removedCount
                    // 2, remainingFiles 1.
                    children.remove(i);
                    list.remove(child.getPath());
                    removedCount++;
                    i--;
                } else {
                    remainingFiles++;
                }
            }
        }
        AppLog.logDebug(TAG, "삭제 처리 완료 - 제거된 항목: " + removedCount + ", 남은 파일: " + remainingFiles);

        // 자식이 1개 이하인 그룹 제거
        int removedGroups = 0;
        try {
            // An explicit Iterator is needed because removing from the entry set inside a for-each
            // loop throws ConcurrentModificationException.
            Iterator iterator = mapCopy.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((ArrayList) entry.getValue()).size() <= 1) {
                    AppLog.logDebug(TAG, "그룹 제거 (자식 항목 " + ((ArrayList) entry.getValue()).size() + "개): " + ((BigFileItem) entry.getKey()).getName());
                    // A group with zero or one child is no longer a duplicate set, so its leftover
                    // child is taken back out of the count; the [b] group above brings
                    // remainingFiles back to 0.
                    remainingFiles -= ((ArrayList) entry.getValue()).size();
                    iterator.remove();
                    removedGroups++;

                    // mapList에서 해당 그룹도 제거
                    for (int i = 0; i < mapList.size(); i++) {
                        // Removes the first list element equal to the dropped key so duplicateList
                        // keeps matching the map keys that the adapter looks up.
                        if (((BigFileItem) mapList.get(i)).equals(entry.getKey())) {
                            mapList.remove(i);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(TAG, "그룹 제거 중 오류", e);
        }
        AppLog.logDebug(TAG, "그룹 정리 완료 - 제거된 그룹: " + removedGroups);

        AppLog.logDebug(TAG, "최종 결과 - mapCopy size: " + mapCopy.size() + ", mapList size: " + mapList.size()
                + ", totalFileCount: " + remainingFiles);

        FindDuplicateFileActivity.SearchResult result = resultCallback.activity.new SearchResult(mapCopy, mapList, remainingFiles);
        AppLog.logDebug(TAG, "=== 비동기 작업 완료 ===");
        return result;
    }

    /**
     * Only null stops here; any other value, true or false, starts the rebuild.
     */
    public void onConfirmed(Boolean confirmed) {
        if (confirmed == null)
            return;

        new ProgressTask(resultCallback.activity, () -> buildResult(resultCallback.files),
                new ProgressResultCallback(this),
                "⏳ " + "Processing...").execute();
    }

    @Override
    public void run(Object confirmed) {
        onConfirmed((Boolean) confirmed);
    }
}
