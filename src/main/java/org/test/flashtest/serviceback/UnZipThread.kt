/*
 * Runs queued extract and archive jobs for UnZipService1 one at a time on its own thread. Callers
 * enqueue through createWork or createWorkWithEntries, which take an id from the service's shared
 * counter and append to both the pending FIFO and the history list. run() takes jobs from the
 * front under this thread's monitor and hands each one to the service outside the lock. The loop
 * ends, and stops the service, as soon as the pending queue is empty. Cancelling a job flags it as
 * finished rather than removing it mid-run, and an idle timer on the service's progressTimer
 * reposts a password notification and lets a late enqueue discard stale work.
 */
package org.test.flashtest.serviceback

import android.content.Intent
import android.os.Bundle
import org.test.flashtest.serviceback.data.UnZipWork
import org.test.flashtest.util.AppLog
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class UnZipThread(private val service: UnZipService1) : Thread() {
    /**
     * Pending jobs in FIFO order; run() and every method that changes this list hold this thread's
     * monitor.
     */
    private var works = ArrayList<UnZipWork>()
    /**
     * Every job enqueued since the last reset, including ones already run; removeInactiveWorks
     * prunes it and getAllWorks exposes it.
     */
    private var allWorks = ArrayList<UnZipWork>()

    /**
     * Starts true and turns false once the loop exits or endWorker runs; nothing sets it back to
     * true, so a stopped thread cannot be restarted.
     */
    private val workActive = AtomicBoolean(true)
    /**
     * True only while a caller is blocked in waitForWork.
     */
    private val waiting = AtomicBoolean(false)

    // 유휴 타이머 관련 필드
    private val idleTimerEnabled = AtomicBoolean(false)
    private var lastWorkTime = 0L // 유휴 타이머 시작 시간
    private var retryCount = 0 // 알림 재시도 횟수

    override fun run() {
        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
        AppLog.logDebug("UnZipService", "🚀 [Thread Lifecycle] UnZipThread.run() 시작")
        AppLog.logDebug("UnZipService", "   - Thread ID: ${Thread.currentThread().id}")
        AppLog.logDebug("UnZipService", "   - Thread Name: ${Thread.currentThread().name}")
        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")

        // w is reassigned on every iteration that does not exit, so a job is never processed
        // twice.
        var w: UnZipWork? = null
        var shouldExit = false

        while (!shouldExit) {
            // The run block gives return@run a target, so the early exits leave only the locked
            // section, and shouldExit carries the decision out to the loop.
            run {
                synchronized(this@UnZipThread) {
                    if (!workActive.get()) {
                        shouldExit = true
                        return@run
                    }

                    // An empty queue ends the service rather than waiting for more work, so work
                    // enqueued after this point needs a new thread; isWorking turns false under
                    // this lock, where the service checks it before enqueueing.
                    if (works.isEmpty()) {
                        AppLog.logDebug("UnZipService", "📭 [Thread] mWorks가 비어있음 - stopService() 호출하여 서비스 종료")
                        workActive.set(false)
                        stopService()
                        shouldExit = true
                        return@run
                    }

                    if (!workActive.get()) {
                        shouldExit = true
                        return@run
                    }

                    w = if (works.isNotEmpty()) {
                        val work = works.removeAt(0)
                        AppLog.logDebug("UnZipService", "📤 [Work] 작업 큐에서 꺼냄 - index: ${work.workId}, 남은 작업: ${works.size}")
                        work
                    } else {
                        null
                    }
                }
            }

            if (shouldExit) {
                AppLog.logDebug("UnZipService", "⏹️ [Thread] shouldExit=true, 루프 종료")
                break
            }

            // Processing happens outside the lock, so enqueue, removeWork and the idle timer can
            // proceed while a job runs.
            w?.let {
                AppLog.logDebug("UnZipService", "[workProcess] start")
                workProcess(it)
                AppLog.logDebug("UnZipService", "[workProcess] end")
            }
        }

        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
        AppLog.logDebug("UnZipService", "🏁 [Thread Lifecycle] UnZipThread.run() 종료")
        AppLog.logDebug("UnZipService", "   - shouldExit: $shouldExit")
        AppLog.logDebug("UnZipService", "   - mbWork: ${workActive.get()}")
        AppLog.logDebug("UnZipService", "   - mWorks.size: ${works.size}")
        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
        workActive.set(false)
    }

    /**
     * Skips jobs already flagged finished and dispatches the rest by kind: 1 extracts, 2 archives,
     * and any other value does nothing. The error path and finally act on service.currentWork, not
     * on the work parameter, so they touch whichever job the service last recorded there.
     */
    fun workProcess(work: UnZipWork) {
        AppLog.logDebug("UnZipService", "🔧 [Work] workProcess 시작 - index: ${work.workId}, type: ${work.kind}, canceled: ${work.finished}")
        if (!work.finished) {
            try {
                when (work.kind) {
                    1 -> service.startExtract(work)
                    2 -> service.startArchive(work)
                }
            } catch (e: Exception) {
                AppLog.logThrowable(e)
                // On failure, resources are released and the error shown before the current job is
                // marked completed with running set true; the finally log reads running as the
                // error flag.
                service.releaseResources()
                val msg = "zipper error:" + e.message
                service.showErrorNotification(msg)
                service.currentWork?.let {
                    it.completed = true
                    it.running = true
                    service.sendProgressUpdate()
                }
            } finally {
                val curr = service.currentWork
                curr?.completed = true
                val hasError = curr?.running
                AppLog.logDebug("UnZipService", "✅ [Work] workProcess 완료 - index: ${work.workId}, completed: ${curr?.completed}, hasError: $hasError")
            }
        }
        // Cleared whether the job ran, failed or was skipped.
        work.clear()
    }

    /**
     * The counter increment and the enqueue share one lock, so two callers cannot take ids out of
     * queue order. Example: with sCounter at 4, the new job gets id 5.
     */
    fun createWork(kind: Int, archivePath: String, outdir: String?, archiveType: Int, charset: String?): UnZipWork {
        synchronized(this) {
            val curCount = ++UnZipService1.sCounter
            val newWork = UnZipWork(
                kind,
                curCount,
                archivePath,
                outdir,
                archiveType,
                charset
            )
            enqueue(newWork)
            return newWork
        }
    }

    /**
     * Same as createWork plus entries, password, level, split size and fast mode; entries must be
     * an ArrayList or null, since the cast fails on other List types.
     */
    fun createWorkWithEntries(
        kind: Int, archivePath: String?, outdir: String?, entries: List<String>?,
        archiveType: Int, charset: String?, password: String?,
        level: Int, splitSize: Long, fastMode: Boolean
    ): UnZipWork {
        synchronized(this) {
            val curCount = ++UnZipService1.sCounter
            val newWork = UnZipWork(
                kind,
                curCount,
                archivePath,
                outdir,
                entries as ArrayList<String>?,
                archiveType,
                charset,
                password,
                level,
                splitSize,
                fastMode
            )
            enqueue(newWork)
            return newWork
        }
    }

    /**
     * Always appends to both lists. With the idle timer off it wakes a waiter; with the timer on,
     * the job is only appended unless more than 10000 ms have passed since
     * setIdleTimerEnabled(true).
     */
    private fun enqueue(newWork: UnZipWork) {
        synchronized(this) {
            works.add(newWork)
            allWorks.add(newWork)
            if (!idleTimerEnabled.get()) {
                notifyWaiter()
                return
            }
            // idleTimerEnabled=true일 때만 여기 도달
            val idleTime = System.currentTimeMillis() - lastWorkTime
            // Example: the timer is enabled at t and a job arrives at t+12000, so the idle time is
            // 12000 > 10000; the current job is flagged finished, the timer cancelled, and both
            // lists reduced to just the new job. At t+8000 the job is only appended.
            if (idleTime > 10000) {
                val curr = service.currentWork
                if (curr != null) {
                    curr.finished = true
                }
                idleTimerEnabled.set(false)
                service.progressTimer?.cancel()
                works.clear()
                allWorks.clear()
                works.add(newWork)
                allWorks.add(newWork)
                notifyWaiter()
            }
        }
    }

    /**
     * Blocks the caller on this thread's monitor until notifyWaiter, removeAllWork or endWorker
     * wakes it; an interrupt is logged and also ends the wait, and waiting is cleared in both
     * cases.
     */
    fun waitForWork() {
        synchronized(this) {
            waiting.set(true)
            try {
                AppLog.logDebug("UnZipService", "[UnZipThread] wait")
                (this as Object).wait()
            } catch (e: InterruptedException) {
                AppLog.logThrowable(e)
            }
            waiting.set(false)
        }
    }

    fun isWaiting(): Boolean {
        return waiting.get()
    }

    fun isWorking(): Boolean {
        return workActive.get()
    }

    /**
     * Wakes one waiter and also switches the idle flag off, so any scheduled reminder returns
     * without acting. The monitor is reentrant, so callers already holding it can call this.
     */
    fun notifyWaiter() {
        synchronized(this) {
            waiting.set(false)
            AppLog.logDebug("UnZipService", "[UnZipThread] notify")
            (this as Object).notify()
            idleTimerEnabled.set(false)
        }
    }

    /**
     * Flags every pending, historical and current job as finished before clearing the lists, so
     * the running job sees the cancellation; lastWorkTime returns to 0.
     */
    fun removeAllWork() {
        synchronized(this) {
            AppLog.logDebug("UnZipService", "removeAllWork")
            for (w in works) {
                w.finished = true
            }
            for (w in allWorks) {
                w.finished = true
            }
            works.clear()
            allWorks.clear()
            val curr = service.currentWork
            if (curr != null) {
                curr.finished = true
            }
            service.progressTimer?.cancel()
            lastWorkTime = 0
            notifyWaiter()
        }
    }

    /**
     * Keeps a history entry only if it is still queued, or is the service's current job while
     * neither finished nor completed. currentWork is reread for each entry, and a failure inside
     * removeAll is logged.
     */
    fun removeInactiveWorks() {
        synchronized(this) {
            try {
                // 진행 중인 작업과 대기열에 남은 작업을 제외하고 제거
                allWorks.removeAll { work ->
                    val curr = service.currentWork
                    (curr == null || curr.finished || curr.completed || curr !== work) && !getWorks().contains(work)
                }
            } catch (e: Exception) {
                AppLog.logThrowable(e)
            }
        }
    }

    /**
     * Returns the live list, not a copy; enqueue or removal can change it while a caller iterates
     * unless that caller holds this thread's monitor.
     */
    fun getAllWorks(): ArrayList<UnZipWork> {
        return allWorks
    }

    /**
     * Also returns the live pending queue, not a copy.
     */
    fun getWorks(): ArrayList<UnZipWork> {
        return works
    }

    fun getWorkCount(): Int {
        synchronized(this) {
            return works.size
        }
    }

    /**
     * index is a workId, not a list position. A running match is flagged finished, its extractor
     * cancelled and a waiter woken; any match removes pending uiHandler messages with what == 2.
     * Example: removeWork(7) with id 7 queued and id 5 running affects only id 7.
     */
    fun removeWork(index: Int) {
        synchronized(this) {
            var idx = -1
            for (i in 0 until works.size) {
                // Works are matched by `workId`; the queued one is only flagged, and the worker
                // skips it when dequeued.
                if (works[i].workId == index) {
                    works[i].finished = true
                    idx = works[i].workId
                    break
                }
            }
            val curr = service.currentWork
            if (curr != null && curr.workId == index) {
                curr.finished = true
                idx = curr.workId
                notifyWaiter()
                service.extractor?.cancel()
            }
            if (idx > -1) {
                AppLog.logDebug("UnZipService", "[removeWork]$index")
                AppLog.logDebug("UnZipService", "curIndex=$idx")
                service.uiHandler?.removeMessages(2)
            }
        }
    }

    /**
     * Not synchronized. Enabling records lastWorkTime, which enqueue compares with the 10000 ms
     * threshold, and schedules the first reminder; disabling resets the time and cancels the
     * service timer.
     */
    fun setIdleTimerEnabled(enabled: Boolean) {
        idleTimerEnabled.set(enabled)
        if (enabled) {
            // 타이머 활성화: 현재 시간 기록
            lastWorkTime = System.currentTimeMillis()
            startTimeoutTimer()
            retryCount = 0
        } else {
            // 타이머 비활성화: 모든 타이머 취소
            lastWorkTime = 0
            service.progressTimer?.cancel()
        }
    }

    /**
     * Replaces service.progressTimer with a new daemon Timer, cancelling whatever was scheduled
     * there; enqueue, removeAllWork and setIdleTimerEnabled(false) cancel the same timer.
     */
    private fun startTimeoutTimer() {
        if (!idleTimerEnabled.get()) return  // false일 때는 즉시 반환

        service.progressTimer?.cancel()
        service.progressTimer = Timer(true)
        service.progressTimer?.schedule(object : TimerTask() {
            override fun run() {
                synchronized(this@UnZipThread) {
                    if (!idleTimerEnabled.get()) return

                    // Example: firings at 10, 20 and 30 s raise retryCount to 1, 2 and 3; the
                    // third does not reschedule, so each enable posts at most three notifications.
                    retryCount++

                    service.cancelPasswordNotification()
                    service.showPasswordNotification()

                    if (retryCount < 3 && idleTimerEnabled.get()) {
                        startTimeoutTimer() // idleTimerEnabled가 true일 때만 재귀
                    }
                }
            }
        }, 10000) // 10초
    }

    /**
     * Called by run() while it holds the monitor. Sends the service an intent on its own action,
     * limited to its package, with stop=true, then calls stopSelf; each step has its own catch, so
     * a failure in the first does not skip the second.
     */
    fun stopService() {
        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
        AppLog.logDebug("UnZipService", "🛑 [Service] stopService() 호출")
        AppLog.logDebug("UnZipService", "   - mWorks.size: ${works.size}")
        AppLog.logDebug("UnZipService", "   - mActiveWork: ${service.currentWork?.workId}")
        AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
        try {
            val i = Intent("org.test.flashtest.serviceback.UnZipService1")
            i.setPackage(service.packageName)
            val extras = Bundle()
            extras.putBoolean("stop", true)
            i.putExtras(extras)
            service.startService(i)
        } catch (t: Throwable) {
            AppLog.logThrowable(t)
        }
        try {
            service.stopSelf()
        } catch (t: Throwable) {
            AppLog.logThrowable(t)
        }
        AppLog.logDebug("UnZipThread", "stopService()를 실행해서, UnZipService 작업 종료")
    }

    /**
     * Turns the loop off and cancels everything: run() exits at its next check, and removeAllWork
     * flags the current job finished. notifyAll after removeAllWork's single notify wakes every
     * caller still blocked in waitForWork.
     */
    fun endWorker() {
        synchronized(this) {
            AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
            AppLog.logDebug("UnZipService", "🛑 [Thread] endWorker() 호출")
            AppLog.logDebug("UnZipService", "   - mbWork 변경: ${workActive.get()} -> false")
            AppLog.logDebug("UnZipService", "   - mWorks 크기: ${works.size}")
            AppLog.logDebug("UnZipService", "═══════════════════════════════════════")
            workActive.set(false)
            waiting.set(false)
            idleTimerEnabled.set(false) // 유휴 타이머 비활성화
            removeAllWork()
            (this as Object).notifyAll()
        }
    }
}
