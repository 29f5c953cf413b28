/*
 * Builds a User-Agent in the platform's Dalvik form from the VM version and Build fields, and
 * turns a value into JSON text with Gson. With release 9, a REL codename, model M and build ID X,
 * the result is Dalvik/<vm> (Linux; U; Android 9; M Build/X).
 */
package com.ld.android.common

import android.os.Build

import com.google.gson.Gson

fun getDefaultUserAgent(): String {
    val result = StringBuilder(64)
    result.append("Dalvik/")
    result.append(System.getProperty("java.vm.version"))
    result.append(" (Linux; U; Android ")

    val version = Build.VERSION.RELEASE
    result.append(if (version.length > 0) version else "1.0")

    // add the model for the release build
    if ("REL" == Build.VERSION.CODENAME) {
        val model = Build.MODEL
        if (model.length > 0) {
            result.append("; ")
            result.append(model)
        }
    }
    val id = Build.ID
    if (id.length > 0) {
        result.append(" Build/")
        result.append(id)
    }
    result.append(")")
    return result.toString()
}

/**
 * A String is returned as it is, because Gson would otherwise wrap it in quotes and escape it.
 */
fun ensure_json_string(data: Any): String {
    if (data is String) {
        return data
    }
    val gson = Gson()
    return gson.toJson(data)
}
