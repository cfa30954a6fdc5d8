/*
 * Reads a coin count from byte 1 as unsigned, so the range is 0 to 255.
 */
package com.pelvetia.acetech.device2;

public final class CoinNumber {
    private int coinNumber;

    public CoinNumber(byte[] byteArray) {
        this.coinNumber = byteArray[1] & 0xff;
    }

    public int getCoinNumber() {
        return coinNumber;
    }

    @Override
    public String toString() {
        return "CoinNumber=" + coinNumber;
    }
}
