package app.task.await

import tasks.Executor

/** Runs each command at once, on the calling thread. */
internal object DirectExecutor : Executor {
    override fun execute(command: Runnable) {
        command.run()
    }
}
