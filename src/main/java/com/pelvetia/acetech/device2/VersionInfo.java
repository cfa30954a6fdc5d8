/*
 * Turns a version frame into a string, keeping the raw bytes.
 */
package com.pelvetia.acetech.device2;

import com.pelvetia.acetech.util.ByteArrayUtils;

import java.nio.charset.StandardCharsets;

public final class VersionInfo {
    private String version;
    private final byte[] rawBytes;

    public VersionInfo(byte[] data){
        rawBytes = data;
        version = "err";

        // Decodes the bytes that ByteArrayUtils.subArray takes from offset 1 as ISO-8859-1, which
        // maps each byte to exactly one char, so no byte is rejected or merged.
        byte[] verInByte = ByteArrayUtils.subArray(data, 1, data.length-1);
        version = new String(verInByte, StandardCharsets.ISO_8859_1);
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "Version> " + getVersion();
    }

}
