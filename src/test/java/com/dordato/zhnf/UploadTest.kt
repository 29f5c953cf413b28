/*
 * Tests the file chooser that the page's file input opens, and the zip extraction that
 * ResourceManager performs. A dialog offers the camera or the gallery. A camera photo is saved
 * through the FileProvider, scanned into the media store, compressed to JPEG and returned, while a
 * gallery pick goes through a square crop whose output is returned. Cancelling at any step must
 * answer with an empty array. The last test checks that a zip entry climbing out of its folder
 * makes extraction fail and leaves nothing behind.
 */
package com.dordato.zhnf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.ld.android.common.ResourceManager
import com.soundcloud.android.crop.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Native graphics mode makes Bitmap compression really encode, so the JPEG header can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest : AppTest() {
    private val a = startMain(grant = false).get()
    /**
     * Set by the chooser's callback and reset before each choice, so it stays null if no answer
     * comes.
     */
    private var chosen: Array<Uri>? = null

    /** The page's <input type=file> asks for a file; the user picks the dialog's item (or cancels on null). */
    private fun choose(item: Int?) {
        chosen = null
        // Minimal parameters that ask for one image.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        web(a).webChromeClient.onShowFileChooser(a.mWebView.view as android.webkit.WebView, ValueCallback { chosen = it }, params)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 0 is the camera and item 1 the gallery; cancelling the dialog answers with no
        // files.
        if (item == null) dialog.cancel() else shadowOf(dialog).clickOnItem(item)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun cameraPhotoIsCompressedAndReturned() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose(0)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("zhnf.fileprovider", output.authority)

        // The FileProvider path after /external/ maps to the same place in external storage, so
        // the test writes the camera's photo there.
        val photo = File(Environment.getExternalStorageDirectory(), output.path!!.substringAfter("/external/"))
        // A 64 by 48 PNG is written as the captured image.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)

        assertEquals(setOf(photo.path), ShadowMediaScannerConnection.getSavedPaths())
        val uploaded = File(chosen!!.single().path!!)
        // The returned file starts with FF D8, the JPEG start marker, so the PNG was re-encoded.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), uploaded.readBytes().copyOf(2))
    }

    @Test
    fun galleryImageIsCroppedSquare() {
        choose(1)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked content URI is passed on to the crop screen.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/1")))
        val crop = shadowOf(a).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, crop.intent.component!!.className)
        // aspect_x is checked as 1 for the square crop.
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0))
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null)
        // The page receives the crop's output URI, not the picked one.
        assertEquals(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), chosen!!.single())
    }

    @Test
    fun cancellingAnyStepReturnsNothing() {
        choose(null)
        // A cancelled dialog still answers, with an empty array rather than null.
        assertEquals(0, chosen!!.size)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose(0)
        // A cancelled camera capture returns nothing.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, chosen!!.size)

        choose(1)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, chosen!!.size)

        choose(1)
        // The pick succeeds but the crop is cancelled, which still returns an empty array.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/1")))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, chosen!!.size)
    }

    @Test
    fun zipEntryClimbingOutOfTheFolderIsRefused() {
        val zip = ByteArrayOutputStream()
        // The entry name ../x resolves one level above the target folder.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("../x")); it.write(1) }
        // Extraction must throw before it writes the entry or records version 9.
        assertThrows(IOException::class.java) { ResourceManager(a).extract_static(zip.toByteArray().inputStream(), "9") }
        assertFalse(File(app.filesDir, "x").exists())
        assertFalse(ResourceManager(a).web_static_ver_file.exists())
    }
}
