/*
 * Stand-in for Play services' Task: the work runs when the task is made, and each listener is
 * called with its result or failure as it is added.
 */
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: Result<T>) {
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = apply { result.onSuccess(l) }
    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> = apply {
        result.onFailure { l(it as? Exception ?: RuntimeException(it)) }
    }

    companion object {
        fun <T> run(work: () -> T) = Task(runCatching(work))
    }
}
