/*
 * Binds to an activity's TextureView, keeps one android.hardware.Camera previewing on its surface
 * texture, and publishes that camera plus a microphone as a live RTSP stream through R5Stream.
 * Clients bind through PublishServiceBinder and call attachView so the texture callback can open
 * the camera. They also forward permission and activity results to handlePermissionResult and
 * handleActivityResult, which retry startCamera. startPublishing or republish then wraps the held
 * camera in an R5Camera and publishes, while pauseVideo, toggleCamera and stopPublishing act on
 * the shared camera, cameraSource and stream fields, and each path that opens a camera releases
 * the held one first.
 */
package com.veltavo.android.livestream

import android.Manifest.permission
import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.view.TextureView
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requestPermissions
import androidx.core.content.ContextCompat
import com.veltavo.android.util.PrefsStore
import com.veltavo.gherbo.R
import com.veldano.streaming.R5Connection
import com.veldano.streaming.R5Stream
import com.veldano.streaming.R5StreamProtocol
import com.veldano.streaming.config.R5Configuration
import com.veldano.streaming.event.R5ConnectionListener
import com.veldano.streaming.source.R5Camera
import com.veldano.streaming.source.R5Microphone
import java.io.IOException

class PublishLivestreamService : Service(), TextureView.SurfaceTextureListener {

  /**
   * Lets a bound client reach this service instance, since onBind returns this binder.
   */
  inner class PublishServiceBinder : Binder() {
    val service get() = this@PublishLivestreamService
  }

  /**
   * Set only by attachView; permission requests, the settings screen and the denial dialogs all
   * use it, so attachView must run before startCamera can ask for permissions.
   */
  private var activity: AppCompatActivity? = null
  private var textureView: TextureView? = null
  private var previewTexture: SurfaceTexture? = null
  private var camera: Camera? = null
  /**
   * Holds the front or back facing id; while it is null, or any other id, toggleCamera does
   * nothing.
   */
  private var cameraId: Int? = null
  private var stream: R5Stream? = null
  private var cameraSource: R5Camera? = null
  private var microphone: R5Microphone? = null
  /**
   * True once applyVideoRestraint has released the camera, letting a later call reopen it even
   * though camera is then null.
   */
  private var videoRestrained = false
  private val binder = PublishServiceBinder()

  /**
   * Opens this app's system details screen under request code 20, which handleActivityResult
   * answers by running startCamera again.
   */
  private fun openAppSettings() {
    val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      .setData(Uri.parse("package:" + activity!!.packageName))
    activity!!.startActivityForResult(myAppSettings, 20)
  }

  /**
   * Maps the display rotation to the preview rotation it returns, and as a side effect sets the
   * R5Camera stream orientation. Example: rotation 1 returns 180 with a source orientation of 0,
   * so camera 1 streams at 0 and camera 0 at (0 + 180) % 360 = 180. Other camera ids leave the
   * stream orientation untouched.
   */
  private fun computeDisplayOrientation(cameraId: Int): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val rotation = display.rotation
    var degrees = 0
    var sourceOrientation = 0
    when (rotation) {
      0 -> {
      degrees = 90
      sourceOrientation = 270
      }
      1 -> {
      degrees = 180
      sourceOrientation = 0
      }
      2 -> {
      degrees = 270
      sourceOrientation = 90
      }
      3 -> {
      degrees = 0
      sourceOrientation = 180
      }
    }
    if (cameraId == 1) cameraSource?.setOrientation(sourceOrientation)
    else if (cameraId == 0) {
      // camera 0 streams with the opposite orientation
      val rev = (sourceOrientation + 180) % 360
      cameraSource?.setOrientation(rev)
    }
    return degrees
  }

  // Re-opens the preview on the camera with the given id
  private fun openCamera(id: Int) {
    camera?.stopPreview()
    camera?.release()
    camera = Camera.open(id)
    cameraId = id
    // Only once startPublishing or republish has built cameraSource does the encoder follow the
    // new camera and its preview size.
    if (cameraSource != null) {
      cameraSource?.setCamera(camera)
      cameraSource?.setWidth(camera?.parameters?.previewSize?.width!!)
      cameraSource?.setHeight(camera?.parameters?.previewSize?.height!!)
    }
    camera?.setDisplayOrientation(computeDisplayOrientation(id))
    camera?.setPreviewTexture(previewTexture)
    // The preview starts 100 ms later through a Handler on the calling thread's looper, not at
    // once as in startCamera.
    Handler().postDelayed({
      camera?.startPreview()
    }, 100)
  }

  /**
   * Asks for the camera permission, then the microphone, returning after each request;
   * handlePermissionResult calls back here once one is granted, so the two prompts come one after
   * the other. Only with both granted is the front camera opened on previewTexture.
   */
  private fun startCamera() {
    if (ContextCompat.checkSelfPermission(this, permission.CAMERA) != PERMISSION_GRANTED) {
      requestPermissions(activity!!, arrayOf(permission.CAMERA), 2)
      return
    }
    if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) != PERMISSION_GRANTED) {
      requestPermissions(activity!!, arrayOf(permission.RECORD_AUDIO), 6)
      return
    }

    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
    camera?.stopPreview()
    camera?.release()
    camera = Camera.open(cameraId!!)
    camera?.setDisplayOrientation(computeDisplayOrientation(cameraId!!))
    camera?.setPreviewTexture(previewTexture)
    camera?.startPreview()
  }

  /**
   * Only request code 20 from openAppSettings is handled; result code and data are ignored because
   * startCamera checks the permissions again.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == 20) {
      startCamera()
    }
  }

  /**
   * Codes 6 and 2 are the audio and camera requests from startCamera; each asks for a single
   * permission, so only the first grant result is read. A denial shows a dialog whose positive
   * button opens the settings screen.
   */
  fun handlePermissionResult(
    requestCode: Int, permissions: Array<String>, grantResults: IntArray
  ) {
    if (requestCode == 6) {
      if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
        startCamera()
      } else {
        AlertDialog.Builder(activity)
          .setMessage(getString(R.string.permission_audio))
          .setPositiveButton(R.string.go_to_settings) { _, _ -> openAppSettings() }
          .setNegativeButton(R.string.ok, null).create().show()
      }
    } else if (requestCode == 2) {
      if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
        startCamera()
      } else {
        AlertDialog.Builder(activity)
          .setMessage(getString(R.string.permission_camera))
          .setPositiveButton(R.string.go_to_settings) { _, _ -> openAppSettings() }
          .setNegativeButton(R.string.ok, null).create().show()
      }
    }
  }

  /**
   * Reopens the front camera on the given texture, wraps it in an R5Camera at its preview size
   * with bitrate and framerate from PrefsStore, and publishes over RTSP to serverAddress under the
   * given scope and stream id.
   */
  @Throws(IOException::class)
  fun startPublishing(
    clientStreamID: String, newSurfaceTexture: SurfaceTexture,
    connectionListener: R5ConnectionListener?, serverAddress: String, scope: String
  ) {
    previewTexture = newSurfaceTexture
    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
    camera?.stopPreview()
    camera?.release()
    camera = Camera.open(cameraId!!)
    camera?.stopPreview()
    camera?.setPreviewTexture(previewTexture)

    cameraSource = R5Camera(camera, camera?.parameters?.previewSize?.width!!,
        camera?.parameters?.previewSize?.height!!
      ).apply {
        setBitrate(PrefsStore.getLivestreamVideoBitrate())
        setFramerate(PrefsStore.getLivestreamPublishFramerate())
      }

    // Runs after cameraSource exists so that computeDisplayOrientation can set its stream
    // orientation too.
    camera?.setDisplayOrientation(computeDisplayOrientation(cameraId!!))
    val port = 8554
    val configuration = R5Configuration(
      R5StreamProtocol.RTSP, serverAddress, port, scope
    )
    configuration.licenseKey = "YOUR-VELDANO-LICENSE-KEY"
    configuration.bundleID = packageName
    val connection = R5Connection(configuration)
    stream = R5Stream(connection)
    // The listener may be null; it is passed on as given.
    stream!!.setListener(connectionListener)
    microphone = R5Microphone().apply {
      setBitRate(PrefsStore.getLivestreamAudioBitrate())
    }
    stream!!.attachMic(microphone)
    stream!!.attachCamera(cameraSource)
    stream!!.publish(clientStreamID, R5Stream.RecordType.Live)
    // The preview starts only after publish has been called.
    camera!!.startPreview()
  }

  /**
   * If the texture is already available, the callback is invoked directly so that startCamera
   * still runs.
   */
  fun attachView(newTextureView: TextureView, newActivity: AppCompatActivity) {
    this.activity = newActivity
    this.textureView = newTextureView
    this.textureView!!.surfaceTextureListener = this
    if (this.textureView!!.isAvailable) {
      onSurfaceTextureAvailable(textureView!!.surfaceTexture!!, textureView!!.width, textureView!!.height)
    }
  }
  
  /**
   * Does nothing until startPublishing has created a stream.
   */
  fun pauseVideo(paused: Boolean) {
    val stream = stream ?: return
    applyVideoRestraint(paused,stream)
  }

  /**
   * With paused true this reopens the front camera, hands it to cameraSource and lifts the video
   * restraint. With false it restrains video and releases the camera. With no camera held, only
   * a camera released by the restraint is reopened; otherwise it returns at once.
   */
  fun applyVideoRestraint(paused: Boolean, stream: R5Stream?) {
    if (camera == null && !(paused && videoRestrained)) return
    // Stored before branching, so that after the else branch sets camera to null a later call with
    // paused true still passes the guard above.
    videoRestrained = !paused
    if (paused) {
      cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
      camera?.stopPreview()
      camera?.release()
      camera = Camera.open(cameraId!!)
      camera?.setDisplayOrientation(computeDisplayOrientation(cameraId!!))
      camera?.setPreviewTexture(previewTexture)
      cameraSource?.setCamera(camera)
      stream?.restrainVideo(false)
      camera?.startPreview()
    } else {
      stream?.restrainVideo(true)
      camera?.stopPreview()
      camera?.release()
      camera = null
    }
  }

  /**
   * With no camera held it only starts startCamera and returns false, so the caller must call
   * again. Otherwise it rebuilds cameraSource and the microphone for the held camera and publishes
   * on the given stream, not on the stream field that stopPublishing and onDestroy use.
   */
  fun republish(stream: R5Stream?, streamName: String): Boolean {
    if (camera == null) {
      startCamera()
      return false
    }
    camera?.stopPreview()
    cameraSource = R5Camera(camera, camera?.parameters?.previewSize?.width!!,
        camera?.parameters?.previewSize?.height!!
      ).apply {
        setBitrate(PrefsStore.getLivestreamVideoBitrate())
        setFramerate(PrefsStore.getLivestreamPublishFramerate())
      }
    camera?.setDisplayOrientation(computeDisplayOrientation(cameraId!!))
    microphone = R5Microphone().apply {
      setBitRate(PrefsStore.getLivestreamAudioBitrate())
    }
    stream?.attachMic(microphone)
    stream?.attachCamera(cameraSource)
    stream?.publish(streamName, R5Stream.RecordType.Live)
    camera?.startPreview()
    return true
  }

  fun stopPublishing() {
    stream?.stop()
  }

  /**
   * Stops the preview but keeps the camera held.
   */
  fun stopPreview() { camera?.stopPreview() }

  override fun onBind(p0: Intent?): IBinder? { return binder }

  /**
   * Detaches the microphone before stopping the stream, then stops and releases any held camera.
   */
  override fun onDestroy() {
    super.onDestroy()
    if (stream != null) {
      stream?.attachMic(null)
      stream?.stop()
      stream = null
    }
    camera?.stopPreview()
    camera?.release()
  }

  /**
   * Each new texture becomes the preview target, and startCamera reopens the front camera even if
   * the back one was in use.
   */
  override fun onSurfaceTextureAvailable(newSurfaceTexture: SurfaceTexture, width: Int, height: Int) {
    previewTexture = newSurfaceTexture
    startCamera()
  }

  /**
   * openCamera also moves cameraSource to the new camera once publishing has been set up.
   */
  fun toggleCamera() {
    if (cameraId == CameraInfo.CAMERA_FACING_FRONT) {
      openCamera(CameraInfo.CAMERA_FACING_BACK)
    } else if (cameraId == CameraInfo.CAMERA_FACING_BACK) {
      openCamera(CameraInfo.CAMERA_FACING_FRONT)
    }
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    // no impl.
  }

  /**
   * Returning true lets the TextureView release the texture; the camera is not released here.
   */
  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { return true }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
  }

}
