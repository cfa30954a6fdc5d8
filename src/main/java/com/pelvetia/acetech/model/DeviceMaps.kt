package com.pelvetia.acetech.model

import com.pelvetia.acetech.device2.ConnectionType

/**
 * Per-model settings, keyed by the model names of DeviceModels.
 */
class DeviceMaps {
    companion object {
        /** How each model is reached; a Wi-Fi model's name is looked for in the SSID. */
        val typeMap: Map<String, ConnectionType> = mapOf(
            "iTarget" to ConnectionType.Ble,
            "AceTarget" to ConnectionType.Wifi,
            "lighter bt" to ConnectionType.Ble
        )

        /** Models whose units can be bound ('U'/'B'). */
        val boundMap: Map<String, Boolean> = mapOf(
            "iTarget" to true,
            "AceTarget" to false,
            "lighter bt" to false
        )

        /** Models that show the device setting screen. */
        val visibleMap: Map<String, Boolean> = mapOf(
            "iTarget" to true,
            "AceTarget" to true,
            "lighter bt" to false
        )

        /** Models whose clock is set ('L') once the pairing key is accepted. */
        private val enabledMap: Map<String, Boolean> = mapOf(
            "iTarget" to false,
            "AceTarget" to false,
            "lighter bt" to true
        )

        /** Firmware file-select indexes of each model, ascending. */
        private val indexMap: Map<String, List<Int>> = mapOf(
            "iTarget" to listOf(1),
            "AceTarget" to listOf(1, 2, 3),
            "lighter bt" to listOf(1)
        )

        fun getEnabledMap(): Map<String, Boolean> = enabledMap

        fun getIndexMap(): Map<String, List<Int>> = indexMap
    }
}
