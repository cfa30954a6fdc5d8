package com.pelvetia.acetech.model

import com.pelvetia.acesoft.R

/**
 * The models the app knows, found in a BLE name or a Wi-Fi SSID (which Android may quote). The
 * code of a model is its place in the list, from 1; an unknown name has code 0.
 */
class DeviceModels {
    companion object {
        private val models = listOf("iTarget", "AceTarget", "lighter bt")

        private val icons = mapOf(
            "iTarget" to R.drawable.device_itarget,
            "AceTarget" to R.drawable.device_acetarget,
            "lighter bt" to R.drawable.device_chrono
        )

        /**
         * The model whose name the device name holds, or null for a device the app does not know.
         */
        fun findModelName(name: String?): String? {
            if (name == null) {
                return null
            }
            return models.firstOrNull { name.contains(it, ignoreCase = true) }
        }

        /**
         * The model name, or the name itself when no model matches.
         */
        fun getModelName(name: String): String = findModelName(name) ?: name

        /**
         * MainActivity's name for getModelName, used on SSIDs.
         */
        fun toModelName(ssid: String): String = getModelName(ssid)

        fun getModelCode(name: String?): Int = models.indexOf(findModelName(name)) + 1

        /**
         * The device's picture as a drawable resource; unknown names get the chronograph's.
         */
        fun getDeviceType(name: String?): Int = icons[findModelName(name)] ?: R.drawable.device_chrono
    }
}
