/*
 * Callbacks reporting an update's start, progress, completion and errors.
 */
package com.ld.android.common

interface UpdateProgress {
    fun on_start()
    fun on_finish()
    fun on_error(e: Exception)
    fun on_progress(progress: Double)
}
