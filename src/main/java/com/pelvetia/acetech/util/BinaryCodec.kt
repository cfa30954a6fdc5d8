package com.pelvetia.acetech.util

import java.io.File

/**
 * Firmware files as FileStorage keeps them: the bytes sent to the device, as downloaded.
 */
class BinaryCodec {
    companion object {
        /**
         * The file's bytes, or null when it cannot be read.
         */
        fun decode(path: String): ByteArray? {
            val file = File(path)
            return if (file.isFile) file.readBytes() else null
        }

        /**
         * A stored firmware file is usable when it exists and is not empty.
         */
        fun isValidFile(path: String): Boolean {
            val file = File(path)
            return file.isFile && file.length() > 0
        }

        /**
         * The same test as isValidFile: a non-empty file.
         */
        fun isValidBinary(path: String): Boolean = isValidFile(path)
    }
}
