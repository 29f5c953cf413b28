/*
 * Holds an update's info and file; both stay null until set.
 */
package com.ld.android.common

import java.io.File

class UpdateContext {
    var info: Updator.UpdateInfo? = null
    var file: File? = null
}
