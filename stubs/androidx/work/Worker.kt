// Replacement for androidx.work's Worker, which no registry here serves: the called members only.
// Scheduling is WorkManager's, the host's part; whoever plays it calls doWork().
package androidx.work

import android.content.Context

abstract class Worker(context: Context, workerParams: WorkerParameters) {
    val inputData: Data = workerParams.inputData

    abstract fun doWork(): Result

    sealed class Result {
        object Success : Result()
        object Failure : Result()

        companion object {
            fun success(): Result = Success
            fun failure(): Result = Failure
        }
    }
}
