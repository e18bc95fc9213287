// Replacement for androidx.work's Data, which no registry here serves: a worker's input values.
package androidx.work

class Data(val keyValueMap: Map<String, Any?>)
