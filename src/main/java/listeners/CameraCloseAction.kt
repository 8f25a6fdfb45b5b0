/*
 * Wraps closing an image proxy as a zero-argument function object.
 */
package listeners

import androidx.camera.core.ImageProxy
import kotlin.jvm.internal.Lambda

class CameraCloseAction(private val image: ImageProxy) : Lambda<Unit>(0), ()-> Unit {
    override fun invoke() {
        image.close()
    }
}
