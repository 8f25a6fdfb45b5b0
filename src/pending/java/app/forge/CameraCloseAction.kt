package app.forge

import androidx.camera.core.j_2

class CameraCloseAction(private val camera: j_2) : () -> Unit {
    override fun invoke() {
        camera.close()
    }
}
