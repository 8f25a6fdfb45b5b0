package com.dorrotia.controlapp.forge

/**
 * A Forge view that asks the user to confirm an action: DialogActionListener calls onConfirm when
 * the confirmation dialog's positive button is pressed (the Forge menu's log-out).
 */
interface ForgeScreen {
    fun onConfirm()
}
