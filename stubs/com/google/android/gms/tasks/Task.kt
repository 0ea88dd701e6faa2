// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks is served only as an .aar, which the
// Kotlin compiler can't read): a task that has already finished, with its exception when it failed.
package com.google.android.gms.tasks

class Task<TResult>(val exception: Exception? = null) {
    val isSuccessful: Boolean
        get() = exception == null

    /**
     * Calls the listener at once on this thread. The Play services Task calls it on completion, on
     * the main thread by default.
     */
    fun addOnCompleteListener(listener: (Task<TResult>) -> Unit): Task<TResult> {
        listener(this)
        return this
    }
}
