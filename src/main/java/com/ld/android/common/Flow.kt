/*
 * Runs steps in order; each step receives the flow and calls run_next_step to start the next.
 */
package com.ld.android.common

import android.util.Log

class Flow<T>(val t: T, var steps: List<(Flow<T>) -> Unit>) {
    var current_step = 0

    fun run_next_step() {
        if (steps.size > current_step) {
            Log.v("android_common_flow", "next step: " + current_step)
            steps.get(current_step++).invoke(this)
        }
    }
}
