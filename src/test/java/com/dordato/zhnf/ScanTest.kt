/*
 * Runs a QR scan from start to end: the payer bridge starts CaptureActivity, made-up preview
 * frames are pushed through the shadow camera, and the decoded text comes back to the page as a
 * callback. A frame with no code must leave the screen scanning, while a frame with a code must
 * release the camera and finish with RESULT_OK.
 */
package com.dordato.zhnf

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceView
import android.view.ViewGroup
import com.dordato.zhnf.wxapi.Payer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ld.android.common.zxing.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {
    /** An NV21 preview frame whose luminance shows text as a QR code, or plain grey for null. */
    private fun frame(width: Int, height: Int, text: String?): ByteArray {
        // NV21 has width*height luminance bytes followed by half as many chroma bytes, which gives
        // the 3/2 size; a frame with a code has a white background.
        val data = ByteArray(width * height * 3 / 2) { if (text == null) 0x80.toByte() else 0xFF.toByte() }
        if (text != null) {
            // The 240 by 240 code is placed 100 pixels in from the top left, so the preview must
            // be at least 340 pixels in each direction.
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            for (y in 0 until code.height) for (x in 0 until code.width)
                // Each dark module becomes luminance 0 at offset (y+100)*width + x+100 in the
                // luminance plane.
                if (code[x, y]) data[(y + 100) * width + x + 100] = 0
        }
        return data
    }

    @Suppress("DEPRECATION")
    @Test
    fun scanQrCodeReadsTheCameraAndAnswersThePage() {
        val a = startMain(grant = false).get()
        // Only CAMERA is granted; the main screen was started without the start permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        (web(a).getJavascriptInterface("payer") as Payer).scanQrCode()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)

        val capture = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        val surface = capture.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        // surfaceCreated is called on each registered callback, which makes CaptureActivity open
        // the camera.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The opened camera is read from the private field by reflection, so that its shadow can
        // be reached.
        val camera = CaptureActivity::class.java.getDeclaredField("camera").run { isAccessible = true; get(capture) } as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        val size = camera.parameters.previewSize

        // A grey frame holds no code, so the screen keeps scanning.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null))
        assertFalse(capture.isFinishing)

        // Once a frame decodes, the camera is released and RESULT_OK is set before the screen
        // finishes.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, "say \"hi\""))
        assertTrue(capture.isFinishing)
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)

        shadowOf(a).receiveResult(started.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        // The text comes back in double quotes, with its own quotes escaped.
        assertEquals("scanQrCode_callback(\"say \\\"hi\\\"\")", web(a).lastEvaluatedJavascript)
    }
}
