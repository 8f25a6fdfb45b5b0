/*
 * Passes a stored firmware response to its callback on whatever thread calls run.
 */
package com.dorrotia.controlapp.forge

import app.model.FirmwareResponse

class ForgeFirmwareResultCoroutine(
    private val onResult: (FirmwareResponse) -> Unit,
    private val response: FirmwareResponse
) {
    fun run() {
        onResult.invoke(response)
    }
}
