// Stand-in for OpenCV's Android loader (org.opencv.android is not in the openpnp OpenCV build): loads the
// openpnp package's native library for this machine instead of the Android one. Only the member the app calls.
package org.opencv.android

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = try {
        nu.pattern.OpenCV.loadLocally()
        true
    } catch (error: Throwable) {
        false
    }
}
