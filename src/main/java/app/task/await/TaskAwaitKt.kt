package app.task.await

import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tasks.Executor
import tasks.OnCompleteListener
import tasks.Task

/**
 * Waits for the completion of a [Task], in a [suspending][coroutines.suspendCancellableCoroutine]
 * way.
 *
 * A number of scenarios are possible:
 * * The [Task] runs to completion and ends in the [Task.isSuccessful] state, which can
 *   be accessed in the function call.
 * * The [Task] is cancelled and results in [kotlinx.coroutines.CancellationException] at the point of
 *   the [Task.await] call.
 * * The [Task] runs to completion and results in an exception, which is rethrown.
 *
 * @receiver the [Task] for which this function will wait in a suspending way
 * @param T the type of data retrieved by the Task, \u5373\u4efb\u52a1\u6267\u884c\u540e\u7684\u7ed3\u679c
 * @return the data from the completed task.
 * @throws Exception thrown by the task if it completes internally to an error.
 * @throws kotlinx.coroutines.CancellationException if the task is cancelled by a programmer, normally or implicitly.
 *
 */
public suspend fun <T> Task<T>.await(): T {
    return awaitInternal(this, null);
}

private suspend fun <T> awaitInternal(task: Task<T>, executor: Executor?): T {
    // fast path
    if (task.isComplete) {
        // A task that is already complete returns or throws at once, without suspending.
        val ex = task.exception
        // An exception takes precedence over the cancelled flag, both here and in the listener.
        if (ex != null) {
            throw ex
        }else if (task.isCanceled) {
            throw  CancellationException("Task ${task} was cancelled normally.")
        } else {
            return task.result
        }
    }

    // Cancelling the coroutine does not cancel the task; a later resume of the cancelled
    // continuation is ignored.
    return suspendCancellableCoroutine { cont ->
        val ocl = OnCompleteListener<T> { task ->
            val exception = task.exception
            if (exception != null) {
                cont.resumeWithException(exception)
            } else {
                if (task.isCanceled) {
                    // Cancelling the continuation makes await throw CancellationException.
                    cont.cancel();
                } else {
                    cont.resume(task.result)
                }
            }
        }
        // The listener runs on DirectExecutor, so resuming does not depend on another thread's
        // queue.
        task.addOnCompleteListener(DirectExecutor, ocl)

    }
}
