// Stand-in for the device's back camera (a device part Robolectric lacks): registers camera "0" with
// Robolectric's ShadowCameraManager, facing back, backward compatible, LIMITED, with a full and a
// small output size for each HAL format CameraX configures (the preview is capped at the display
// size) and the orientation and active array that a viewport reads, so CameraX opens it as on a
// device and the capture screen shows its controls. The preview's surface is never created, so no
// frames come: no photo or live recognition arrives, and each time CameraX binds again the screen
// waits on "Initializing camera..." for a few seconds of clock. The test host installs it once the
// app is set up.
package stubs.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInBackCamera {
    /** HAL formats (not ImageFormat values): 0x21 BLOB, 0x22 IMPLEMENTATION_DEFINED, 0x23 YCbCr_420_888. */
    private val halFormats = intArrayOf(0x21, 0x22, 0x23)

    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            )
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            val map = StreamConfigurationMapBuilder.newBuilder()
            halFormats.forEach {
                map.addOutputSize(it, Size(1920, 1080))
                map.addOutputSize(it, Size(320, 240))
            }
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }
}
