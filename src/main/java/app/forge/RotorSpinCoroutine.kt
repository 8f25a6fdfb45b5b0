/*
 * Turns the rotor while the activity is busy. Each pass yields, adds defaultRotorAngle to
 * rotorAngle and calls updateRotorMatrix.
 */
package app.forge

import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity
import kotlinx.coroutines.yield

internal suspend fun rotorSpinCoroutine(activity: ForgeUpdateFirmwareActivity) {
    while (activity.busy) {
        yield()

        activity.rotorAngle += activity.defaultRotorAngle
        // Only a negative angle is wrapped, by a single 360 per step; positive angles keep growing
        // past 360.
        if (activity.rotorAngle < 0) {
            activity.rotorAngle += 360f
        }

        activity.updateRotorMatrix()

        if (!activity.busy) {
            break
        }
    }
}
