/*
 * Wraps an ImageProxy as a no-argument function that closes it.
 */
package app.forge

import androidx.camera.core.ImageProxy

class CameraCloseAction(private val camera: ImageProxy) : () -> Unit {
    override fun invoke() {
        camera.close()
    }
}
