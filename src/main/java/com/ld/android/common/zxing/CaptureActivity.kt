/*
 * Opens the camera once the preview surface exists and tries to read a code from each preview
 * frame with zxing. The first frame that decodes releases the camera, sets RESULT_OK and finishes
 * the screen. releaseCamera also runs on pause, when the surface is destroyed and after an open
 * failure, so the camera is let go in each of these cases.
 */
package com.ld.android.common.zxing

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Shows the camera's preview and decodes its frames until a code is read; the text goes back to
 * the caller under "result".
 */
@Suppress("DEPRECATION")
class CaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var surfaceView: SurfaceView
    private var camera: Camera? = null
    /**
     * One reader is shared by every frame, and it is reset after each attempt so that state from
     * one frame does not carry over to the next.
     */
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        surfaceView.holder.addCallback(this)
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val camera = Camera.open()
            this.camera = camera
            // Rotates only the on-screen preview a quarter turn; the bytes handed to
            // onPreviewFrame keep the sensor's orientation.
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.setPreviewCallback(this)
            camera.startPreview()
        } catch (e: Exception) {
            Log.e("zxing", "camera", e)
            releaseCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        // Takes the whole frame as the area to read, using the luminance plane at the start of the
        // preview data.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            // Releasing the camera clears the preview callback first, so no further frame arrives
            // after the result is set.
            releaseCamera()
            setResult(RESULT_OK, Intent().putExtra("result", result.text))
            finish()
        } catch (e: ReaderException) {
            // no code in this frame: keep scanning
        } finally {
            reader.reset()
        }
    }

    /**
     * Does nothing when no camera is open, so several callbacks can call it one after another.
     */
    private fun releaseCamera() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
