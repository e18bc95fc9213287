// Replacement for androidx.work's WorkerParameters, which no registry here serves: what WorkManager
// hands a worker, here its input data only.
package androidx.work

class WorkerParameters(val inputData: Data)
