/*
 * Holds one game setup, a mode plus level, round, hostage, timeout, uptime and total time, and
 * converts it to and from device byte packets. A config is built from plain values or parsed from
 * a received packet, edited through setters, then encoded by toBytes, whose layout depends on the
 * connection type. Static per-mode flag tables, read through isEnabled and its two aliases, decide
 * which settings each mode uses.
 */
package com.pelvetia.acetech.itarget;

import com.pelvetia.acetech.device2.ConnectionType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 目標設定
 */
public class TargetConfig {

    /**
     * Each table maps the five real keys to whether the mode uses that setting; none of them maps
     * NONE. The tables are wrapped as unmodifiable so shared lookups cannot change them.
     */
    private static final Map<SettingKey, Boolean> shotTimerFlags = Collections.unmodifiableMap(new LinkedHashMap<SettingKey, Boolean>() {{
        put(SettingKey.ROUND, true);
        put(SettingKey.TIMEOUT, true);
        put(SettingKey.LEVEL, false);
        put(SettingKey.HOSTAGE, false);
        put(SettingKey.UPTIME, false);
    }});
    private static final Map<SettingKey, Boolean> whackAMoleFlags = Collections.unmodifiableMap(new HashMap<SettingKey, Boolean>() {{
        put(SettingKey.ROUND, true);
        put(SettingKey.TIMEOUT, false);
        put(SettingKey.LEVEL, true);
        put(SettingKey.HOSTAGE, false);
        put(SettingKey.UPTIME, true);
    }});
    private static final Map<SettingKey, Boolean> rescueFlags = Collections.unmodifiableMap(new HashMap<SettingKey, Boolean>() {{
        put(SettingKey.ROUND, true);
        put(SettingKey.TIMEOUT, false);
        put(SettingKey.LEVEL, true);
        put(SettingKey.HOSTAGE, true);
        put(SettingKey.UPTIME, true);
    }});
    private static final Map<SettingKey, Boolean> competeFlags = Collections.unmodifiableMap(new HashMap<SettingKey, Boolean>() {{
        put(SettingKey.ROUND, true);
        put(SettingKey.TIMEOUT, false);
        put(SettingKey.LEVEL, true);
        put(SettingKey.HOSTAGE, false);
        put(SettingKey.UPTIME, true);
    }});
    /**
     * Demo uses no settings, and this table is also the fallback for any mode that isEnabled does
     * not match.
     */
    private static final Map<SettingKey, Boolean> demoFlags = Collections.unmodifiableMap(new HashMap<SettingKey, Boolean>() {{
        put(SettingKey.ROUND, false);
        put(SettingKey.TIMEOUT, false);
        put(SettingKey.LEVEL, false);
        put(SettingKey.HOSTAGE, false);
        put(SettingKey.UPTIME, false);
    }});
    /**
     * The int constructor keeps this default when gameMode is outside 0 to 4.
     */
    private GameMode mGameMode = GameMode.SHOT_TIMER;
    private int mLevel;
    private int mRound;
    private int mHostage;
    private int mTimeout;
    private int mUptime;
    private int mTotalTime;

    public TargetConfig(int gameMode, int level, int round, int hostage, int timeout,
                        int totalTime) {
        // Codes 0 to 4 map to the five modes; uptime has no parameter and stays 0.
        switch (gameMode) {
            case 0:
                mGameMode = GameMode.SHOT_TIMER;
                break;

            case 1:
                mGameMode = GameMode.WHACK_A_MOLE;
                break;

            case 2:
                mGameMode = GameMode.RESCUE;
                break;

            case 3:
                mGameMode = GameMode.COMPETE;
                break;

            case 4:
                mGameMode = GameMode.DEMO;
                break;
        }

        mLevel = level;

        mRound = round;

        mHostage = hostage;

        mTimeout = timeout;

        mTotalTime = totalTime;
    }

    /**
     * Reads from index 3 onward: mode, level, round, hostage, a two-byte timeout, a two-byte total
     * time, then uptime. The array therefore needs at least 12 bytes, or an
     * ArrayIndexOutOfBoundsException is thrown. Single bytes are signed, so 0xC8 reads as -56.
     */
    public TargetConfig(byte[] settingGames) {
        int byteShift = 3;
        int gameModeOrdinal = settingGames[byteShift++];
        int level = settingGames[byteShift++];
        int round = settingGames[byteShift++];
        int hostage = settingGames[byteShift++];
        // The two bytes are swapped before ByteBuffer's big-endian read, so the packet is
        // little-endian: bytes 0x2C, 0x01 give 0x012C = 300. getShort is signed, so values above
        // 32767 come out negative.
        short timeout = ByteBuffer.wrap(new byte[]{settingGames[byteShift + 1], settingGames[byteShift]}).getShort();
        byteShift += 2;
        short totalTime = ByteBuffer.wrap(new byte[]{settingGames[byteShift + 1], settingGames[byteShift]}).getShort();
        byteShift += 2;
        int uptime = settingGames[byteShift++];

        // Here the mode comes from GameMode.fromNumVal, not from the int constructor's switch.
        mGameMode = GameMode.fromNumVal((byte) gameModeOrdinal);
        mLevel = level;
        mRound = round;
        mHostage = hostage;
        mTimeout = timeout;
        mTotalTime = totalTime;
        mUptime = uptime;
    }

    /**
     * Picks the mode's table and unboxes the stored flag. For example, RESCUE with HOSTAGE gives
     * true and COMPETE with HOSTAGE gives false. NONE, or any key missing from the table, gets
     * null and throws NullPointerException on unboxing. A null or unlisted mode falls to
     * demoFlags, where every flag is false.
     */
    public static boolean isEnabled(GameMode gameMode, SettingKey settingKey) {
        Map<SettingKey, Boolean> map;
        if (gameMode == GameMode.SHOT_TIMER) {
            map = shotTimerFlags;
        } else if (gameMode == GameMode.WHACK_A_MOLE) {
            map = whackAMoleFlags;
        } else if (gameMode == GameMode.RESCUE) {
            map = rescueFlags;
        } else if (gameMode == GameMode.COMPETE) {
            map = competeFlags;
        } else {
            map = demoFlags;
        }

        return map.get(settingKey);
    }

    /**
     * Whether the running screen shows the setting for the mode: isEnabled.
     */
    public static boolean isSettingVisible(GameMode gameMode, SettingKey settingKey) {
        return isEnabled(gameMode, settingKey);
    }

    /**
     * Whether the setup screen shows the setting for the mode: isEnabled.
     */
    public static boolean isVisible(GameMode gameMode, SettingKey settingKey) {
        return isEnabled(gameMode, settingKey);
    }

    /**
     * 取得物件轉換位元組
     */
    public byte[] toBytes(ConnectionType connectType) {
        // Each one-byte field keeps only its low 8 bits, so a level of 300 is sent as 44; the mode
        // byte is the enum ordinal, so it follows declaration order.
        byte byteGameMode = (byte) (getGameMode().ordinal() & 0xFF);
        byte byteLevel = (byte) (getLevel() & 0xFF);
        byte byteRound = (byte) (getRound() & 0xFF);
        byte byteHostage = (byte) (getHostage() & 0xFF);
        // putShort writes big-endian; the message takes index 1 then index 0, making it
        // little-endian to match the parser: 300 becomes 0x2C, 0x01. Values above 0xFFFF lose
        // their high bits in the cast.
        byte[] byteTimeout = ByteBuffer.allocate(2).putShort((short) getTimeout()).array();
        byte byteUptime = (byte) (getUptime() & 0xFF);

        byte[] msg = null;
        // A BLE packet starts with 0x53 and is 10 bytes long, carrying total time between timeout
        // and uptime. Every other connection type, including null, gets an 8-byte packet starting
        // with 0x58 and no total time.
        if (connectType == ConnectionType.Ble) {
            byte[] byteTotalTime = ByteBuffer.allocate(2).putShort((short) getTotalTime()).array();
            msg = new byte[]{0x53, byteGameMode, byteLevel, byteRound, byteHostage, byteTimeout[1],
                    byteTimeout[0], byteTotalTime[1], byteTotalTime[0], byteUptime};
        } else {
            msg = new byte[]{0x58, byteGameMode, byteLevel, byteRound, byteHostage, byteTimeout[1],
                    byteTimeout[0], byteUptime};
        }

        return msg;
    }

    /**
     * getTotalTime
     *
     * @return int mTotalTime
     */
    public int getTotalTime() {
        return mTotalTime;
    }

    /**
     * The total time under the setup screen's name: the bullet count it sends is stored here.
     */
    public int getBulletCount() {
        return mTotalTime;
    }

    /**
     * getGameMode
     *
     * @return GameMode mGameMode
     */
    public GameMode getGameMode() {
        return mGameMode;
    }

    /**
     * getHostage
     *
     * @return int mHostage
     */
    public int getHostage() {
        return mHostage;
    }

    /**
     * getLevel
     *
     * @return int mLevel
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * getRound
     *
     * @return int mRound
     */
    public int getRound() {
        return mRound;
    }

    /**
     * getTimeout
     *
     * @return int mTimeout
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * getUptime
     *
     * @return int mUptime
     */
    public int getUptime() {
        return mUptime;
    }

    /**
     * setTotalTime
     *
     * @param totalTime totalTime
     */
    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }

    /**
     * setHostage
     *
     * @param hostage hostage
     */
    public void setHostage(int hostage) {
        mHostage = hostage;
    }

    /**
     * setLevel
     *
     * @param level level
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * setRound
     *
     * @param round round
     */
    public void setRound(int round) {
        mRound = round;
    }

    /**
     * setTimeout
     *
     * @param timeout timeout
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * setUptime
     *
     * @param uptime uptime
     */
    public void setUptime(int uptime) {
        mUptime = uptime;
    }

    /**
     * 取得字串
     */
    public String toString() {
        // Total time is not included in the text.
        return "gameMode:" + mGameMode
                + ", level:" + mLevel
                + ", round:" + mRound
                + ", hostage:" + mHostage
                + ", timeout:" + mTimeout
                + ", uptime:" + mUptime;
    }

    public enum SettingKey {
        ROUND(0),
        TIMEOUT(1),
        LEVEL(2),
        HOSTAGE(3),
        UPTIME(4),
        NONE(-1);

        /**
         * Each key carries a numeric code; NONE uses -1.
         */
        private final int code;

        SettingKey(int code) {
            this.code = code;
        }
    }
}
