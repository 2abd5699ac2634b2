package app.filesearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.search2.DocumentSearchTask;
import app.search2.FileSearchTask;
import app.search2.FolderNameSearchTask;
import app.search2.SearchResultProvider;
import org.test.flashtest.browser.search.newsearch.FolderItem;
import org.test.flashtest.util.AppLog;

/**
 * File searcher with search result aggregation
 */
public class FileSearcher {
    public int maxResults = 20;
    public AtomicBoolean cancelFlag;
    public boolean keepPartialResults = false;

    /**
     * Runs one search task per root directory and collects their results into the provided list.
     * Results are collected unless the search was cancelled and partial results are not kept.
     *
     * @param query      Search query
     * @param roots      Root directories to search
     * @param results    List to add results to
     * @param cancelFlag Cancellation flag
     * @return Size of the results list after collecting
     */
    public int searchFiles(String query, List<File> roots, ArrayList results, int maxResults, boolean includeHidden, boolean includeFolderNameForFileSearch, AtomicBoolean cancelFlag) {
        // Stored on the instance before any task starts, since every task is constructed with this
        // searcher.
        this.maxResults = maxResults;
        this.cancelFlag = cancelFlag;

        List<SearchResultProvider> searchTasks = new ArrayList<SearchResultProvider>();
        // One thread per root, so all roots are searched in parallel; an empty roots list makes
        // the pool constructor throw IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(roots.size());
        try {
            for (File root : roots) {
                FolderNameSearchTask task = new FolderNameSearchTask(this, query, root, includeHidden, includeFolderNameForFileSearch);
                searchTasks.add(task);
                executor.execute(task);
            }

            // Stops new submissions only; tasks already submitted keep running.
            executor.shutdown();
            try {
                // Waits at most 600 seconds and ignores the returned flag, so collection proceeds
                // either way. An interrupt cancels the tasks and keeps the interrupt status.
                executor.awaitTermination(600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
                this.cancelFlag.set(true);
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        } finally {
            // Runs even if task submission throws. After cancellation, results are added only when
            // keepPartialResults is set and never after an interrupt; otherwise the caller's list
            // is left untouched.
            if (!Thread.currentThread().isInterrupted() && (keepPartialResults || !this.cancelFlag.get())) {
                for (SearchResultProvider t : searchTasks) {
                    results.addAll(t.getResults());
                }
            }
        }
        // Counts the whole list, including entries it held before this call.
        return results.size();
    }

    /**
     * Runs one document search task per root directory and moves their results into the provided list,
     * clearing each task's own results afterwards.
     *
     * @param roots      Root directories to search
     * @param results    List to add results to
     * @param cancelFlag Cancellation flag
     * @return Size of the results list after collecting
     */
    public int searchFilesAndClear(List<File> roots, ArrayList results, int maxResults, boolean includeHidden, boolean includeFolderNameForFileSearch, AtomicBoolean cancelFlag) {
        this.maxResults = maxResults;
        this.cancelFlag = cancelFlag;

        // One task per root directory
        List<SearchResultProvider> searchTasks = new ArrayList<SearchResultProvider>();
        ExecutorService executor = Executors.newFixedThreadPool(roots.size());
        try {
            for (File root : roots) {
                DocumentSearchTask task = new DocumentSearchTask(this, root, includeHidden, includeFolderNameForFileSearch);
                searchTasks.add(task);
                executor.execute(task);
            }

            executor.shutdown();
            try {
                executor.awaitTermination(600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
                this.cancelFlag.set(true);
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        } finally {
            // Same cancellation rule as searchFiles.
            if (!Thread.currentThread().isInterrupted() && (keepPartialResults || !this.cancelFlag.get())) {
                for (SearchResultProvider t : searchTasks) {
                    results.addAll(t.getResults());
                    // Cleared only after copying, so the results move to the caller and the task
                    // no longer holds them.
                    t.getResults().clear();
                }
            }
        }
        return results.size();
    }

    /**
     * Runs one file search task per root directory and collects their results into the provided list.
     *
     * @param initPath   Item the search starts from
     * @param roots      Root directories to search
     * @param results    List to add results to
     * @param cancelFlag Cancellation flag
     * @return Size of the results list after collecting
     */
    public int searchFilesByDb(FolderItem initPath, List<File> roots, List results, int maxResults, int pageIndex, boolean includeHidden, boolean includeFolderNameForFileSearch, AtomicBoolean cancelFlag) {
        this.maxResults = maxResults;
        this.cancelFlag = cancelFlag;

        // One task per root directory
        List<SearchResultProvider> searchTasks = new ArrayList<SearchResultProvider>();
        ExecutorService executor = Executors.newFixedThreadPool(roots.size());
        try {
            for (File root : roots) {
                // pageIndex is passed unchanged to every task.
                FileSearchTask task = new FileSearchTask(this, initPath, root, pageIndex, includeHidden, includeFolderNameForFileSearch);
                searchTasks.add(task);
                executor.execute(task);
            }
            executor.shutdown();
            try {
                executor.awaitTermination(600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
                this.cancelFlag.set(true);
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        } finally {
            if (!Thread.currentThread().isInterrupted() && (keepPartialResults || !this.cancelFlag.get())) {
                for (SearchResultProvider t : searchTasks) {
                    results.addAll(t.getResults());
                }
            }
        }
        return results.size();
    }
}
