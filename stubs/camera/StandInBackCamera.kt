// Stand-in for the device's back camera (a device part Robolectric lacks): registers camera "0" with
// Robolectric's ShadowCameraManager, facing back, backward compatible, with an output size for each
// HAL format CameraX configures, so CameraX binds as on a device. No frames come, so the capture
// screen waits on "Initializing camera...". The test host installs it once the app is set up.
package stubs.camera

import android.content.Context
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
            val map = StreamConfigurationMapBuilder.newBuilder()
            halFormats.forEach { map.addOutputSize(it, Size(1920, 1080)) }
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }
}
