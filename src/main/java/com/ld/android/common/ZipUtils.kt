/*
 * Extracts a zip stream into a directory on disk. unZipFolder owns the stream and closes it when
 * done, even after an error. unzipEntries walks the entries in order, creating directories and
 * writing files, and each destination path first passes through entryFile, which throws if the
 * path would land outside the output directory.
 */
package com.ld.android.common

import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

fun unZipFolder(
    inZip: ZipInputStream,
    outPath: String
) {
    inZip.use { unzipEntries(inZip.nextEntry, inZip, outPath) }
}

@Throws(IOException::class)
private fun unzipEntries(
    zipEntry: ZipEntry?,
    inZip: ZipInputStream,
     outPath: String
) {
    var entry = zipEntry
    while (entry != null) {
        val zipEntryFileName = entry.name
        if (entry.isDirectory) {
            // Strips the trailing slash that marks a directory entry name.
            val fileName = zipEntryFileName.substring(0, zipEntryFileName.length - 1)
            val dstDic = entryFile(outPath, fileName)
            dstDic.mkdirs()
        } else {
            Log.i(TAG, outPath + File.separator + zipEntryFileName)
            val file = entryFile(outPath, zipEntryFileName)
            // Missing parent directories are created first; an existing file is overwritten by the
            // copy below.
            if (!file.exists()) {
                Log.i(
                    TAG,
                    ("Create the file:" + outPath + File.separator
                            + zipEntryFileName)
                )
                file.parentFile!!.mkdirs()
                file.createNewFile()
            }
            val fileOut = FileOutputStream(file)
            // Copies only the current entry's bytes, since the ZipInputStream stops at each
            // entry's end.
            FileUtils.copyStream(inZip, fileOut)
            fileOut.close()
        }
        entry = inZip.nextEntry
    }
}

@Throws(IOException::class)
private fun entryFile(outPath: String, entryName: String): File {
    // Both paths are made canonical, so "..", "." and symlinks are resolved before they are
    // compared.
    val base = File(outPath + File.separator).canonicalFile
    val file = File(outPath + File.separator + entryName)
    val target = file.canonicalFile
    val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
    // With outPath "/data/x", the entry "../y" resolves to "/data/y", which does not start with
    // "/data/x/", so it is rejected; the output directory itself is allowed.
    if (target != base && !target.path.startsWith(prefix)) {
        throw IOException("Zip entry is outside of the target dir: $entryName")
    }
    return file
}

private val TAG: String = "ZIP"
