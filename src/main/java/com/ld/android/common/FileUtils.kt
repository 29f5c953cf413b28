package com.ld.android.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    /**
     * Copies what is left of inputStream into out. Neither stream is closed, so a zip stream can
     * go on to its next entry.
     */
    fun copyStream(inputStream: InputStream, out: OutputStream) {
        inputStream.copyTo(out)
        out.flush()
    }

    /**
     * Makes the folders above path and returns the File for path itself.
     */
    fun ensureDirectory(path: String): File {
        val file = File(path)
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * Writes the image at path to destPath as a JPEG and returns that file.
     */
    fun compressFile(path: String, destPath: String): File {
        val bitmap = BitmapFactory.decodeFile(path)
        val file = ensureDirectory(destPath)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return file
    }
}
