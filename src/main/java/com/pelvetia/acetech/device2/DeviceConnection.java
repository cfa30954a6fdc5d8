/*
 * Drives one device over Bluetooth LE (RxAndroidBle) or a Wi-Fi socket (OkSocket), framing
 * commands with a header byte, total length and checksum, and decoding replies into report objects
 * and state fields. BLE replies come on one notify characteristic, through short-lived
 * subscriptions kept in pendingSubscriptions by command byte or through setupDataNotification;
 * Wi-Fi replies go from SocketListener to dispatchWifiData. Decoded reports are pushed onto
 * eventSubject, where query methods subscribe for one report type, with a timeout, before sending
 * their request. A BLE session runs connect, then key validation or key fetch, then an optional
 * time sync before onConnected; the key pair gives the checksum seed.
 */
package com.pelvetia.acetech.device2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvetia.acetech.MyApplication;
import com.pelvetia.acetech.db.DeviceDao;
import com.pelvetia.acetech.device.DeviceReady;
import com.pelvetia.acetech.firmware.FirmwareInfo;
import com.pelvetia.acetech.itarget.GameMode;
import com.pelvetia.acetech.itarget.TargetConfig;
import com.pelvetia.acetech.model.DeviceMaps;
import com.pelvetia.acetech.model.DeviceModels;
import com.pelvetia.acetech.record.RecordItem;
import com.pelvetia.acetech.record.RecordStore;
import com.pelvetia.acetech.replay.RecordHeader;
import com.pelvetia.acetech.util.ArrayUtils;
import com.pelvetia.acetech.util.StatsUtils;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements ConnectListener through isItarget and onConnectResult; onConnectResult starts a
 * firmware upgrade on an already connected device rather than opening a connection.
 */
public class DeviceConnection implements ConnectListener {
    private static final String TAG = "Device";
    /**
     * Both UUIDs name the characteristics every BLE exchange uses; because several subscriptions
     * may listen on the same notify characteristic at once, each handler checks the reply's
     * command byte (index 2) before acting on it.
     */
    public static final UUID notifyCharUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
    public static final UUID writeCharUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Static, so the flag is shared by every instance; it gates the extra logs in version reads,
     * key and time-sync replies and sendStatusPacket.
     */
    private static boolean verboseLog = true;
    /**
     * Set by startStatusPolling; disposing the previous one there keeps at most one poll listener
     * on eventSubject.
     */
    private Disposable statusPollSubscription;
    /**
     * For BLE this is the MAC address from the scan result, which getConnectionState and
     * createBleConnection look the device up by; for Wi-Fi it is a random UUID used only as an
     * identifier.
     */
    private final String sessionId;
    /**
     * Raw Hashtable from a command byte to the Disposable of the BLE listener waiting for that
     * reply: 75 for getKey, 76 shared by syncTime and startGame, 86 for readVersion, and the
     * command byte itself for readEngValue. Each requester disposes the old entry before storing a
     * new one, and values are cast back to Disposable when read.
     */
    private final Hashtable pendingSubscriptions = new Hashtable();
    /**
     * Version strings per file index, filled by parseVersion and readVersionFromDevice and emptied
     * by clearVersionCache once a firmware upgrade finishes, so the next read asks the device
     * again.
     */
    private final Map<Integer, String> versionCache = new HashMap<Integer, String>();
    /**
     * Game configurations keyed by mode number; startGame refuses any mode missing here and
     * updateGame edits entries in place.
     */
    private final HashMap<Integer, TargetConfig> gameModeMap = new HashMap<Integer, TargetConfig>();
    /**
     * Event bus for every decoded report and connection status change; it does not replay, so
     * subscribers must be attached before the request whose reply they wait for is sent.
     */
    public PublishSubject<Object> eventSubject = PublishSubject.create();
    /**
     * Indexed [unit][slot][field]: two units, five ammo slots that the device numbers 1 to 5 and
     * this array stores at 0 to 4, and field 0 is bullet dimension, 1 is weight. A slot whose two
     * values sum to 0 counts as unread in isAllAmmoSet; the table is replaced by a zeroed one on
     * disconnect.
     */
    int[][][] ammoTable = new int[2][5][2];
    /**
     * Wi-Fi link, created by connectWifi with socketListener registered as its receiver.
     */
    IConnectionManager connectionManager = null;
    SocketListener socketListener = null;
    /**
     * Wi-Fi game report listener made by startGame; stopGame and the next startGame dispose it.
     */
    Disposable responseSubscription = null;
    /**
     * Index of the next firmware packet to send; the device's acknowledgements move it forward or
     * reset it to 0.
     */
    int fwPacketIndex = 0;
    /**
     * One-shot flag set by clearUserShoot; sendStatusPacket encodes it as bit 5 of byte 4 and
     * clears it.
     */
    boolean userShootPending = false;
    private Disposable fwNotifySubscription;
    private Disposable fwWifiSubscription;
    private RxBleConnection bleConnection;
    private DeviceStateListener connectionListener;
    private Disposable connectSubscription;
    /**
     * True from connect() until key validation or key fetch ends or retries run out;
     * onConnectError retries only while it is set.
     */
    private boolean isConnecting = false;
    /**
     * Built from the latest scan result; supplies the BLE name, MAC address, freshness for isReady
     * and, for "lighter bt" devices, the key pair.
     */
    private DeviceStatusHelper bleHelper;
    /**
     * Current ammo slot in the device's 1-based numbering (1 to 5), unlike the 0-based second
     * index of ammoTable.
     */
    private int ammoIndex = 1;
    /**
     * Record headers appended by addShootRecord; isKeyValid may replace the list with the one
     * saved in DeviceDao.
     */
    private List<RecordHeader> shootRecords = new ArrayList<RecordHeader>();
    private TargetSystemStatus statusInfo;
    /**
     * Record count from the last GET_RECORD_COUNT reply; record fetching stops once a record index
     * reaches it.
     */
    private int totalShotRecords = 0;
    private SystemModeReport gameSetting;
    private int accessoryOne, accessoryTwo, accessoryThree;
    private Battery batteryStatus;
    private CoinNumber modeInfo;
    private int accessoryFlag;
    private int battery;
    private int lightMode;
    private int modeValue;
    private int secondaryMode;
    private int userCount;
    private int totalCount;
    private int bulletDim;
    private int bulletWeight;
    private boolean redLight, greenLight, blueLight, downFlag;
    private int unitType;
    private int testSpeed;
    private String deviceName = "";
    private String ipAddress = "";
    private ConnectionType connectionType = ConnectionType.Ble;
    private int unit;
    /**
     * 0 means no key loaded yet; getChecksumSeed and isKeyValid then load it from DeviceDao or the
     * scan record, and parseKeyResponse sets it from the device's reply.
     */
    private int checksumSeed = 0;
    /**
     * Set to 5 by connect() for BLE; onConnectError spends one per reconnect attempt.
     */
    private int retryCount;
    /**
     * Reset by onConnectResult; onFirmwareError restarts the BLE upgrade at most three times.
     */
    private int fwRetryCount;
    private int totalSpeedTests = 0;
    private int startSpeedIndex = 0;
    private Context context;
    /**
     * Next game mode index that readNextGameMode will request during initGameMode.
     */
    private int gameModeReadIndex = 0;
    /**
     * Eight 16-bit values from a readEngValue reply to command 68, filled by parseEngData.
     */
    private short statusWord1, statusWord2, statusWord3, statusWord4, statusWord5, statusWord6, statusWord7, statusWord8;
    /**
     * These words, bytes and bits are filled by parseEngData from a reply to command 74.
     */
    private short flagWord1, flagWord2, flagWord3, flagWord4;
    private byte flagByte1, flagByte2, flagByte3, flagByte4;
    private boolean flagBit0, flagBit1, flagBit2, flagBit3;
    /**
     * Filled by parseEngData from a reply to command 73 and returned by getSerialNumber.
     */
    private String serialNumber;
    private int keyPart1;
    private int keyPart2;
    /**
     * reportField1 to reportField7 hold the last game status fields, written by parseGameStatus
     * over BLE and by the 'L' case of dispatchWifiData over Wi-Fi.
     */
    private int reportField1 = 0;
    private int reportField2 = 0;
    private int reportField3 = 0;
    private int reportField4 = 0;
    private int reportField5 = 0;
    private int reportField6 = 0;
    private int reportField7 = 0;
    /**
     * Last UpgradeStatus seen by waitUpgradeStatus; its onError uses it to tell a finished upgrade
     * from a failure.
     */
    private UpgradeStatus upgradeStatus;

    /**
     * Wi-Fi constructor: with no scan result bleHelper stays null, so getConnectionState, getName
     * and isConnected take their Wi-Fi branches; context stays null too.
     */
    public DeviceConnection(ConnectionType ct, String n, String addr) {
        connectionType = ct;
        deviceName = n.replace("\"", ""); //Replace " in String
        ipAddress = addr;
        sessionId = UUID.randomUUID().toString();
        // A Wi-Fi device starts with configurations for modes 0 to 4 and 88, so startGame can run
        // without reading them first.
        if (ct == ConnectionType.Wifi) {
            gameModeMap.put(0, new TargetConfig(0, 3, 3, 1, 30, 0));
            gameModeMap.put(1, new TargetConfig(1, 3, 3, 1, 30, 0));
            gameModeMap.put(2, new TargetConfig(2, 3, 3, 1, 30, 0));
            gameModeMap.put(3, new TargetConfig(3, 3, 3, 1, 30, 0));
            gameModeMap.put(4, new TargetConfig(4, 3, 3, 1, 30, 0));
            gameModeMap.put(88, new TargetConfig(88, 0, 0, 0, 0, 0));
        }
    }

    /**
     * BLE constructor: context is kept for DeviceDao, which getChecksumSeed, isKeyValid,
     * parseKeyResponse and record saving need.
     */
    public DeviceConnection(ScanResult scanResult, Context ctx) {
        context = ctx;
        sessionId = scanResult.getBleDevice().getMacAddress();
        bleHelper = new DeviceStatusHelper(scanResult);
        // Modes 4 and 88 are preset with zero values; initGameMode fills the others from the
        // device.
        gameModeMap.put(4, new TargetConfig(4, 0, 0, 0, 0, 0));
        gameModeMap.put(88, new TargetConfig(88, 0, 0, 0, 0, 0));
    }

    /**
     * Listens on eventSubject for ammo events once the ammo table is complete; parseGameModeStatus
     * calls it when isAllAmmoSet turns true.
     */
    private void startStatusPolling() {
        Log.d(TAG, "");
        // The request below goes out over BLE only, so without a live BLE connection nothing is
        // set up.
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }

        if (statusPollSubscription != null) {
            statusPollSubscription.dispose();
        }
        // RxJava's timeout restarts with each event, so the poll ends with an error (only printed)
        // after 10 seconds in which eventSubject emits nothing.
        statusPollSubscription = eventSubject
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(10L, TimeUnit.SECONDS)
                .subscribe(data -> onAmmoSettingEvent(data), throwable -> throwable.printStackTrace());

        sendCommand(new byte[]{});
    }

    /**
     * Runs when connectSubscription is disposed, as disconnect() and connect() do, so listeners
     * hear of the disconnect and a later connection starts from a fresh state.
     */
    private void onConnectDispose() {
        Log.d(TAG, "_connect doOnDispose");
        connectionListener.onDisconnected(this);
        eventSubject.onNext(new StatusDevicePair(ConnectionState.DISCONNECTED, this));
        // A fresh zeroed table makes isAllAmmoSet false again, so the next connection re-reads
        // every slot.
        ammoTable = new int[2][5][2];
        isConnecting = false;
    }

    /**
     * Logs a BLE game status notification and hands it to parseGameStatus, which passes the
     * decoded report to listener.
     */
    private void onStartGameData(GameStatusListener listener, byte[] data) {
        Log.d(TAG, "startGame() read byte:" + StatsUtils.toHex(data));
        parseGameStatus(data, listener);
    }

    /**
     * Second step of a BLE connection: with a stored or scanned key it checks that key with the
     * device, otherwise it asks the device for a new one.
     */
    private void onBleConnected(RxBleConnection conn) {
        Log.d(TAG, "_connect, connected!!");
        bleConnection = conn;

        if (isKeyValid()) {
            Log.d(TAG, getProcessedName() + ", validate key...");

            validateKey(new ValidateCallback() {
                @Override
                public void onFailure() {
                    // A rejected or timed-out key check ends the attempt; disconnect() disposes
                    // connectSubscription, which also runs onConnectDispose.
                    isConnecting = false;
                    connectionListener.onConnectFailed(DeviceConnection.this);
                    disconnect();
                }

                @Override
                public void onSuccess() {
                    isConnecting = false;
                    // The DeviceMaps enabled map decides per model name whether a time sync
                    // follows the key check.
                    if ((Boolean) DeviceMaps.Companion.getEnabledMap().get(getProcessedName())) {
                        // A time sync failure does not block the connection: both outcomes report
                        // onConnected.
                        syncTime(new SyncCallback() {
                            @Override
                            public void onFailure() {
                                if (connectionListener != null) {
                                    connectionListener.onConnected(DeviceConnection.this);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                if (connectionListener != null) {
                                    connectionListener.onConnected(DeviceConnection.this);
                                }
                            }
                        });
                    } else if (connectionListener != null) {
                        connectionListener.onConnected(DeviceConnection.this);
                    }
                }
            });
        } else {
            // No usable key: requestGetKey fetches one, and onConnected then follows from
            // onGetKeyResponse instead.
            requestGetKey();
        }
    }

    /**
     * Invoked through doOnNext once the notification is set up, so the device's reply cannot
     * arrive before the listener exists; the Observable argument is not used.
     */
    private void sendSyncTime(Observable<byte[]> data) {
        Log.d(TAG, "syncTime() has been set up");

        // Seconds since the Unix epoch, truncated to a signed 32-bit int.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        Log.d(TAG, "syncTime() " + timestamp);

        // ByteBuffer writes big-endian, so taking bKey[3] first sends the time little-endian: a
        // timestamp of 0x12345678 becomes 4C 78 56 34 12.
        byte[] bKey = ByteBuffer.allocate(4).putInt(timestamp).array();
        //Byte order: reverse
        byte[] cmdBytes = new byte[]{(byte) 0x4C, bKey[3], bKey[2], bKey[1], bKey[0]};

        Log.d(TAG, "syncTime() " + StatsUtils.toHex(cmdBytes));
        // sendCommand adds the header, length and, for BLE, the seeded checksum.
        sendCommand(cmdBytes);
    }

    /**
     * Handles a failed BLE connection attempt, including errors after a connection was up.
     */
    private void onConnectError(LifecycleProvider<ActivityEvent> context, Throwable throwable) {
        throwable.printStackTrace();
        // Reconnects only while connect() is still in progress; with retryCount starting at 5, the
        // sixth failure ends the attempt and is reported as a disconnect.
        if (isConnecting && retryCount > 0) {
            Log.e(TAG, "retryCount:" + retryCount);
            retryCount--;
            connectBle(context);
        } else {
            connectionListener.onDisconnected(this);
            eventSubject.onNext(new StatusDevicePair(ConnectionState.DISCONNECTED, this));
            isConnecting = false;
            ammoTable = new int[2][5][2];
        }
    }

    /**
     * Handler for startStatusPolling: a DeviceEvent (current ammo change) is answered by emitting
     * the current bulletDim and bulletWeight as a Dimension.
     */
    private void onAmmoSettingEvent(Object data) {
        if (data instanceof DeviceEvent) {
            DeviceEvent ammoSetting = (DeviceEvent) data;
            Log.d(TAG, "got AmmoSetting unit:" + ammoSetting.getUnit() + ", index:" + ammoSetting.getIndex() + "" + ammoSetting.getDim() + ", weight:" + ammoSetting.getWeight());
            // Emitting onto the same subject this handler listens to does not loop, because a
            // Dimension is not a DeviceEvent.
            eventSubject.onNext(new Dimension(bulletDim, bulletWeight));
        }
    }

    /**
     * Reply handler for syncTime; notifications that fail the check are ignored, and if none
     * passes within 2 seconds the timeout calls cb.onFailure.
     */
    private void onSyncTimeResponse(SyncCallback cb, byte[] data) {
        if (verboseLog) {
            Log.d(TAG, "syncTime() received byte:" + StatsUtils.toHex(data));
        }

        // Byte 2 holds the command of a BLE notification (bytes 0 and 1 are header and length);
        // 0x41 is the acknowledgement code, the same one dispatchWifiData handles as 'A'.
        if (data.length >= 5 && data[2] == (byte) 0x41) {
            ((Disposable) pendingSubscriptions.get(76)).dispose();
            cb.onSuccess();
        }
    }

    /**
     * Reply handler for requestGetKey; cmdType is the pendingSubscriptions key (75) whose listener
     * is disposed once the key is handled.
     */
    private void onGetKeyResponse(int cmdType, byte[] data) {
        if (verboseLog) {
            Log.d(TAG, "getKey() received byte:" + StatsUtils.toHex(data));
        }

        // Only a 'K' reply carries the key; anything else leaves the 10-second listener running.
        if (StatsUtils.isCommand('K', data)) {
            // parseKeyResponse stores the key and checksum seed before syncTime runs, since its
            // frame is seeded.
            parseKeyResponse(data);

            if ((Boolean) DeviceMaps.Companion.getEnabledMap().get(getProcessedName())) {
                syncTime(new SyncCallback() {
                    @Override
                    public void onFailure() {
                        if (connectionListener != null) {
                            connectionListener.onConnected(DeviceConnection.this);
                        }
                        ((Disposable) pendingSubscriptions.get(cmdType)).dispose();
                    }

                    @Override
                    public void onSuccess() {
                        if (connectionListener != null) {
                            connectionListener.onConnected(DeviceConnection.this);
                        }
                        ((Disposable) pendingSubscriptions.get(cmdType)).dispose();
                    }
                });
            } else {
                if (connectionListener != null) {
                    connectionListener.onConnected(this);
                }
                ((Disposable) pendingSubscriptions.get(cmdType)).dispose();
            }
        } else {
            Log.d(TAG, "getKey ignore: type not correct");
        }

        // Cleared even for an ignored reply, so after any notification onConnectError no longer
        // retries.
        isConnecting = false;
    }

    private int getModeValue() {
        return modeValue;
    }

    /**
     * Reached on the 10-second getKey timeout or a BLE error; the attempt ends and disconnect()
     * tears down the connection.
     */
    private void onGetKeyError(Throwable throwable) {
        throwable.printStackTrace();
        Log.e(TAG, "getKey error:" + throwable.getLocalizedMessage());

        connectionListener.onConnectFailed(this);
        disconnect();
        isConnecting = false;
    }

    /**
     * Sends the phone's current time and waits up to 2 seconds for the acknowledgement; the
     * listener shares key 76 with startGame's BLE listener, so each disposes the other's.
     */
    private void syncTime(final SyncCallback cb) {
        Log.d(TAG, "syncTime()");

        Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(76);
        if (engNotifySubscription != null) {
            engNotifySubscription.dispose();
        }

        // The write happens in doOnNext, after the notification is ready, and the 2-second timeout
        // then runs between received notifications.
        engNotifySubscription = bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(this::sendSyncTime)
                .flatMap(notifications -> notifications)
                .doOnDispose(() -> Log.d(TAG, "syncTime() doOnDispose"))
                .timeout(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onSyncTimeResponse(cb, data), t -> {
                    t.printStackTrace();
                    Log.e(TAG, "getKey error:" + t.getLocalizedMessage());
                    cb.onFailure();
                });
        pendingSubscriptions.put(76, engNotifySubscription);
    }

    /**
     * Opens the Wi-Fi link: frames read from the socket are split by the reader protocol and each
     * body goes to SocketListener.
     */
    private void connectWifi() {
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder();
        builder.setReaderProtocol(new IReaderProtocol() {
            @Override
            public int getBodyLength(byte[] header, ByteOrder byteOrder) {
                // Byte 1 of a frame is its total length including the 2-byte header, so a frame
                // starting 85 0A carries an 8-byte body; this matches the length byte writeCommand
                // puts in sent frames.
                return header[1] - 2;
            }

            @Override
            public int getHeaderLength() {
                return 2;
            }
        });

        // A fixed TCP port on the device's address.
        ConnectionInfo info = new ConnectionInfo(ipAddress, 58918);
        // A previous manager is disconnected and its receiver removed first, so an old socket's
        // events cannot reach the new listener.
        if (connectionManager != null) {
            connectionManager.disconnect();
            connectionManager.unRegisterReceiver(socketListener);
        }
        connectionManager = OkSocket.open(info);
        connectionManager.option(builder.build());
        socketListener = new SocketListener();
        connectionManager.registerReceiver(socketListener);
        connectionManager.connect();
    }

    private void fetchInfoFromDevice() {
        Log.d(TAG, "getInfoFromDevice");
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }

        if (this.isDeviceMatch()) {
            sendCommand(new byte[]{});
        } else {
            sendCommand(new byte[]{});
        }
    }

    /**
     * Sends 'K' (0x4B) with the two held key bytes and an unseeded checksum; validateKey's filter
     * then waits for the acknowledgement.
     */
    private void onValidateKeyNotifyReady(Observable<byte[]> notifications) {
        Log.d(TAG, "validateKey() notify has been set up");
        byte[] cmd = new byte[]{(byte) 0x4B, (byte) keyPart1, (byte) keyPart2};
        writeCommand(cmd, false, null, 0);
    }

    /**
     * Announces a firmware image with 'W' (0x57); packets follow once the device acknowledges,
     * through onFirmwareResponse or the Wi-Fi listener set up by listenFirmwareUpgrade.
     */
    private void upgradeFirmware(FirmwareInfo fwInfo) {
        Log.d(TAG, "upgradeFw()");

        Log.d(TAG, "fw size:" + fwInfo.loadData().length + " bytes, total package:" + fwInfo.loadData().length / 14);
        // ByteBuffer gives the length big-endian; taking bKey[3] first sends it little-endian, so
        // 1000 bytes (0x000003E8) goes as E8 03 00 00.
        byte[] bKey = ByteBuffer.allocate(4).putInt(fwInfo.loadData().length).array();
        Log.d(TAG, "fw length in hex:" + StatsUtils.toHex(bKey));
        Log.d(TAG, "fw dump:" + StatsUtils.toHex(fwInfo.loadData()));
        // Wi-Fi inserts the file index before the length; BLE sends the length alone.
        byte[] cmdBytes = connectionType == ConnectionType.Wifi
                ? new byte[]{(byte) 0x57, (byte) fwInfo.getFileSelect(), bKey[3], bKey[2], bKey[1], bKey[0]}
                : new byte[]{(byte) 0x57, bKey[3], bKey[2], bKey[1], bKey[0]};
        sendCommand(cmdBytes);
    }

    /**
     * Asks the device for a new key when none is held; the 'K' reply is handled by
     * onGetKeyResponse.
     */
    private void requestGetKey() {
        Log.d(TAG, "getKey()");

        Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(75);
        if (engNotifySubscription != null) {
            engNotifySubscription.dispose();
        }

        // The listener is set up before the request is written and stored under 75; the 10-second
        // timeout runs between notifications.
        engNotifySubscription = bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(setup -> Log.d(TAG, "getKey() has been set up"))
                .flatMap(notifications -> notifications)
                .doOnDispose(() -> Log.d(TAG, "getKey() doOnDispose"))
                .timeout(10L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onGetKeyResponse(75, data), t -> onGetKeyError(t));
        pendingSubscriptions.put(75, engNotifySubscription);

        // Called only after isKeyValid found no key, so the frame goes without a seed; once
        // written, the listener is told the device is waiting (onWaitForConnect).
        writeCommand(new byte[]{}, false, new WriteCallback() {
            @Override
            public void onWritten() {
                connectionListener.onWaitForConnect(DeviceConnection.this);
            }
        }, 0);
    }

    /**
     * Chained from initGameMode: each received TargetConfig triggers the request for the next
     * index, which is read and then incremented.
     */
    private void readNextGameMode(Object or) {
        this.requestGameMode(gameModeReadIndex++);
    }

    private int getLightMode() {
        return lightMode;
    }

    /**
     * Only this name takes its key pair from the scan record in isKeyValid; the comparison ignores
     * case.
     */
    private boolean isLighterBt() {
        return getName().equalsIgnoreCase("lighter bt");
    }

    private void onWriteDone(byte[] sentData, byte[] read) {
        Log.d(TAG, "write() done :" + StatsUtils.toHex(sentData) + ", name is:" + getName());
    }

    /**
     * Confirms the held key: onValidateKeyNotifyReady sends it once the notification is set up,
     * and the first reply whose byte 2 is the acknowledgement must arrive within 2 seconds or
     * onFailure is called.
     */
    @SuppressLint("CheckResult")
    private void validateKey(final ValidateCallback callback) {
        bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(this::onValidateKeyNotifyReady)
                .flatMap(notifications -> notifications)
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        byte[] input = (byte[]) o;
                        Log.d(TAG, "filter " + StatsUtils.toHex(input));
                        return input[2] == (byte) 0x41;
                    }
                })
                .doOnDispose(() -> Log.d(TAG, "validateKey() notify doOnDispose"))
                .take(1L)
                .timeout(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    Log.d(TAG, "validateKey() notify data:" + StatsUtils.toHex(data));
                    callback.onSuccess();
                }, t -> {
                    t.printStackTrace();
                    Log.e(TAG, "validateKey err:" + t.getLocalizedMessage());
                    callback.onFailure();
                });
    }

    /**
     * Reply handler for readEngValue: isCommand compares the reply with the requested command
     * byte, and on a match the data is parsed, passed to cb, and the listener under that key is
     * disposed.
     */
    private void onReadEngResponse(int cmdType, RawDataListener cb, byte[] result) {
        if (StatsUtils.isCommand((char) (cmdType & 0xff), result)) {
            parseEngData(result, cmdType);

            if (cb != null) {
                cb.onRawData(result);
            }
            ((Disposable) pendingSubscriptions.get(cmdType)).dispose();
        } else {
            Log.d(TAG, "readEng ignore: type not correct");
        }
    }

    /**
     * index is 0-based here while the slot number sent is index + 1; index 2 sends the values of
     * ammoTable[unit][2] as slot 3.
     */
    private void resendAmmoSetting(int unit, int index) {
        int[] unitTable = ammoTable[unit][index];
        sendAmmoDimWeight(unit, index + 1, unitTable[0], unitTable[1]);
    }

    /**
     * Writes one ammo slot with 'S' (0x53) and, once that write succeeds, reselects the current
     * slot with 'Y' (0x59), so the second write always follows the first.
     */
    private void sendAmmoDimWeight(final int unit, int index, int bulletDim, int bulletWeight) {
        Log.d(TAG, "" + unit + ", index:" + index + "" + bulletDim + ", weight: " + bulletWeight);
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }

        // Dimension and weight go as 16-bit little-endian: a dimension of 300 (0x012C) is sent as
        // 2C 01.
        byte[] cmdBytes = new byte[]{(byte) 0x53, 0, (byte) unit, (byte) index, (byte) bulletDim, (byte) (bulletDim >> 8), (byte) bulletWeight, (byte) (bulletWeight >> 8)};
        writeCommand(cmdBytes, true, new WriteCallback() {
            @Override
            public void onWritten() {
                writeCommand(new byte[]{(byte) 0x59, (byte) unit, (byte) ammoIndex}, true, null, 1000);
            }
        }, 0);
    }

    private int getUnitType() {
        return unitType;
    }

    /**
     * BLE frames get the checksum seed, Wi-Fi frames a plain checksum.
     */
    private void sendCommand(byte[] data) {
        writeCommand(data, connectionType == ConnectionType.Ble, null, 0);
    }

    /**
     * Opens the BLE connection; each call replaces connectSubscription, and onConnectError calls
     * back here for retries.
     */
    private void connectBle(LifecycleProvider<ActivityEvent> context) {
        Log.d(TAG, "_connect");

        connectSubscription = createBleConnection(sessionId, context)
                .doOnDispose(() -> onConnectDispose())
                .subscribe(conn -> onBleConnected(conn), e -> onConnectError(context, e));
    }

    /**
     * Asks for one stored shoot record with 'Q' (0x51) and a 1-based index; replies (81) arrive in
     * onDataNotification, which requests the next one.
     */
    private void requestRecord(int selection) {
        Log.d(TAG, "getRecord() " + selection);

        // The index goes as 16-bit little-endian: record 258 (0x0102) becomes 51 02 01.
        byte[] bKey = ByteBuffer.allocate(2).putShort((short) selection).array();
        byte[] cmdBytes = new byte[]{(byte) 0x51, bKey[1], bKey[0]};

        Log.d(TAG, "getRecord() " + StatsUtils.toHex(cmdBytes));
        sendCommand(cmdBytes);
    }

    private void sendCommandWithCallback(byte[] data, WriteCallback cb) {
        writeCommand(data, connectionType == ConnectionType.Ble, cb, 0);
    }

    /**
     * Sends the packet at fwPacketIndex or, once every byte has been sent, finishes; BLE packets
     * carry 14 image bytes and Wi-Fi packets 94. The next call comes from the device's
     * acknowledgement, not from here.
     */
    private void sendFirmwarePacket(byte[] fwData, final ProgressListener cb) {
        Log.d(TAG, "_upgradeFw():" + fwPacketIndex);
        int packageSize = connectionType == ConnectionType.Ble ? 14 : 94;
        // The packet count rounds up: a 30-byte image over BLE gives (30 + 13) / 14 = 3 packets,
        // indexes 0 to 2.
        cb.onProgress(fwPacketIndex, (fwData.length + packageSize - 1) / packageSize);

        // With 30 bytes and 14-byte packets, index 3 starts at 42, past the end, so the upgrade is
        // reported complete at that call.
        if ((fwPacketIndex * packageSize) >= fwData.length) {
            Log.d(TAG, "_upgradeFw() complete!! total packet:" + fwPacketIndex);
            // Versions change after an upgrade, so cached ones are dropped before onComplete.
            clearVersionCache();
            cb.onComplete();
            if (fwNotifySubscription != null) {
                fwNotifySubscription.dispose();
            }
            if (fwWifiSubscription != null) {
                fwWifiSubscription.dispose();
            }
            return;
        }

        int offset = fwPacketIndex * packageSize;
        int offsetEnd = offset + packageSize;
        // The last packet is shortened: index 2 of a 30-byte image spans 28 to 42 and is cut to 28
        // to 30, two bytes.
        if (offsetEnd - 1 >= fwData.length) {
            offsetEnd = fwData.length;
        }

        byte[] fwSegData = ArrayUtils.copyOfRange(fwData, offset, offsetEnd);
        // Each packet is 'F', the packet index as 16-bit little-endian, then the image bytes.
        byte[] packetSeq = ByteBuffer.allocate(2).putShort((short) fwPacketIndex).array();
        byte[] a = new byte[3 + fwSegData.length];
        a[0] = 'F';
        a[1] = packetSeq[1];
        a[2] = packetSeq[0];

        System.arraycopy(fwSegData, 0, a, 3, fwSegData.length);
        sendCommandWithCallback(a, new WriteCallback() {
            @Override
            public void onWritten() {
                Log.d(TAG, "_upgradeFw() upgradeFw done , packetIndex:" + fwPacketIndex + ", cmd:" + StatsUtils.toHex(a));
            }
        });
    }

    private void sendEmptyCommand() {
        sendCommand(new byte[]{});
    }

    /**
     * Decodes a Wi-Fi frame body (the reader protocol has already removed the 2-byte header, so
     * byte 0 is the command) into a report, updates the matching field and emits the report on
     * eventSubject.
     */
    private void dispatchWifiData(byte[] bodyBytes) {
        Object report;
        switch (bodyBytes[0]) {
            case 65: //'A'
                Ack ack = new Ack(bodyBytes);
                report = ack;
                Log.d(TAG, ack.toString());
                break;
            case 74: //'J'
                AccessoriesStatus accy = new AccessoriesStatus(bodyBytes);
                report = accy;
                accessoryOne = accy.getScoreboardBrightness();
                accessoryTwo = accy.getTargetBrightness();
                accessoryThree = accy.getTargetSound();
                Log.d(TAG, accy.toString());
                break;
            case 76: //'L'
                reportField1 = bodyBytes[1];
                reportField2 = bodyBytes[2];
                reportField3 = bodyBytes[3];
                reportField4 = bodyBytes[4];
                // Byte order is reversed by hand: bytes 5 and 6 form a little-endian 16-bit value,
                // bytes 7 to 9 a 24-bit one.
                reportField5 = ByteBuffer.wrap(new byte[]{bodyBytes[6], bodyBytes[5]}).getShort();
                reportField6 = ByteBuffer.wrap(new byte[]{0, bodyBytes[9], bodyBytes[8], bodyBytes[7]}).getInt();
                GameStatusReport r = new GameStatusReport(GameMode.fromNumVal(reportField1), reportField2, reportField3, reportField4, reportField5, reportField6);
                Log.d(TAG, r.toString());
                eventSubject.onNext(r);
                // Returns after emitting so the report is not emitted a second time below.
                return;
            case 78: //'N'
                Nak nak = new Nak(bodyBytes);
                report = nak;
                Log.d(TAG, nak.toString());
                break;
            case 86: //'V'
                VersionInfo versionInfo = new VersionInfo(bodyBytes);
                report = versionInfo;
                Log.d(TAG, versionInfo.toString());
                break;
            case 109: //'m'
                gameSetting = new SystemModeReport(bodyBytes);
                Log.d(TAG, gameSetting.toString());
                report = gameSetting;
                break;
            case 117: //'u'
                statusInfo = new TargetSystemStatus(bodyBytes);
                Log.d(TAG, statusInfo.toString());
                report = statusInfo;
                break;
            case 100: //'d'
                batteryStatus = new Battery(bodyBytes);
                Log.d(TAG, batteryStatus.toString());
                report = batteryStatus;
                break;
            case 101: //'e'
                modeInfo = new CoinNumber(bodyBytes);
                Log.d(TAG, modeInfo.toString());
                report = modeInfo;
                break;
            case 112: //'p'
                // A 'p' message is answered straight away and emits nothing on eventSubject.
                sendCommand(new byte[]{});
                return;
            case 113: //'q'
                MileageInfos info = new MileageInfos(bodyBytes);
                report = info;
                Log.d(TAG, info.toString());
                break;
            case 114: //'r'
                UpgradeStatus status = new UpgradeStatus(bodyBytes);
                report = status;
                Log.d(TAG, status.toString());
                break;
            case 115: //'s'
                DeviceStatus d = new DeviceStatus(bodyBytes);
                report = d;
                Log.d(TAG, d.toString());
                break;
            // Unknown command bytes are dropped without an event.
            default:
                return;
        }

        eventSubject.onNext(report);
    }

    /**
     * Frames and sends cmd: header byte (0x85 for Wi-Fi, 0xAA otherwise), total length, cmd, then
     * a checksum; over BLE, cb runs once the write has succeeded and timeout ms have passed.
     */
    @SuppressLint("CheckResult")
    private void writeCommand(byte[] cmd, boolean addSeed, WriteCallback cb, int timeout) {
        byte[] finalCmd = new byte[3 + cmd.length];
        Arrays.fill(finalCmd, (byte) 0);
        finalCmd[0] = connectionType == ConnectionType.Wifi ? (byte) 0x85 : (byte) 0xAA;
        // The length counts the header, length byte and checksum too, so a 3-byte command gives 6.
        finalCmd[1] = (byte) (3 + cmd.length);
        System.arraycopy(cmd, 0, finalCmd, 2, cmd.length);

        //Checksum
        int checksum = 0;
        // Sums signed bytes with the checksum slot still 0: for AA 06 59 01 02 this is -86 + 6 +
        // 89 + 1 + 2 = 12, and with a seed of 30 the stored byte is 42 (0x2A).
        for (int i = 0; i < finalCmd.length; i++) {
            checksum += finalCmd[i];
        }
        // The cast keeps only the low 8 bits of the sum.
        if (addSeed) {
            finalCmd[finalCmd.length - 1] = (byte) (checksum + getChecksumSeed());
        } else {
            finalCmd[finalCmd.length - 1] = (byte) (checksum);
        }

        Log.d(TAG, "writeCmd2 (" + StatsUtils.toHex(finalCmd) + ")");
        // Callers need a live connection of the matching type: Wi-Fi sends through
        // connectionManager, BLE through bleConnection.
        if (connectionType == ConnectionType.Wifi) {
            connectionManager.send(new ISendable() {
                @Override
                public byte[] parse() {
                    return finalCmd;
                }
            });
        } else {
            // delay postpones delivery of the write result, not the write itself, so cb and the
            // log run timeout ms after the device accepted the frame.
            bleConnection.writeCharacteristic(writeCharUuid, finalCmd)
                    .delay(timeout, TimeUnit.MILLISECONDS)
                    .subscribe(onWriteDone -> {
                        Log.d(TAG, "writeCmd2 wrote:" + StatsUtils.toHex(finalCmd));
                        if (cb != null) {
                            cb.onWritten();
                        }
                    }, throwable -> throwable.printStackTrace());
        }
    }

    /**
     * Decodes a readEngValue reply by command; values start at byte 3, after header, length and
     * command byte.
     */
    private void parseEngData(byte[] input, int cmdType) {
        Log.d(TAG, "parseEng data, cmd:" + cmdType + ", data:" + StatsUtils.toHex(input));
        if (cmdType == 68) {
            // Each pair is little-endian: bytes 10 27 in positions 3 and 4 give 0x2710 = 10000.
            statusWord1 = ByteBuffer.wrap(new byte[]{input[4], input[3]}).getShort();
            statusWord2 = ByteBuffer.wrap(new byte[]{input[6], input[5]}).getShort();
            statusWord3 = ByteBuffer.wrap(new byte[]{input[8], input[7]}).getShort();
            statusWord4 = ByteBuffer.wrap(new byte[]{input[10], input[9]}).getShort();
            statusWord5 = ByteBuffer.wrap(new byte[]{input[12], input[11]}).getShort();
            statusWord6 = ByteBuffer.wrap(new byte[]{input[14], input[13]}).getShort();
            statusWord7 = ByteBuffer.wrap(new byte[]{input[16], input[15]}).getShort();
            statusWord8 = ByteBuffer.wrap(new byte[]{input[18], input[17]}).getShort();
        } else if (cmdType == 74) {
            flagWord1 = ByteBuffer.wrap(new byte[]{input[4], input[3]}).getShort();
            flagWord2 = ByteBuffer.wrap(new byte[]{input[6], input[5]}).getShort();
            flagWord3 = ByteBuffer.wrap(new byte[]{input[8], input[7]}).getShort();
            flagWord4 = ByteBuffer.wrap(new byte[]{input[10], input[9]}).getShort();
            flagByte1 = input[11];
            flagByte2 = input[12];
            flagByte3 = input[13];
            flagByte4 = input[14];
            // Only bits 0 to 3 of byte 18 are read.
            byte b5 = input[18];
            flagBit0 = ((b5 >> 0) & 1) == 1;
            flagBit1 = ((b5 >> 1) & 1) == 1;
            flagBit2 = ((b5 >> 2) & 1) == 1;
            flagBit3 = ((b5 >> 3) & 1) == 1;
        } else if (cmdType == 73) {
            // Sixteen bytes, indexes 3 to 18, read as ASCII into serialNumber.
            byte[] nameBytes = ArrayUtils.copyOfRange(input, 3, 19);
            try {
                serialNumber = new String(nameBytes, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * A failed game-mode read is reported to the listener as a failed connection.
     */
    private void onReadGameModeError(byte[] cmd, Throwable throwable) {
        throwable.printStackTrace();
        Log.e(TAG, "readGameMode error: cmd:" + cmd + "" + throwable.getLocalizedMessage());
        if (connectionListener != null) {
            connectionListener.onConnectFailed(this);
        }
    }

    /**
     * Decodes a game-mode reply ('G', 71) in one of three layouts: an iTarget configuration, an
     * ammo slot for devices isDeviceMatch accepts, or the packed settings bytes that
     * sendStatusPacket writes back. Every path returns true.
     */
    private boolean parseGameModeStatus(byte[] input) {
        if (isItarget()) {
            // The stored and emitted config is what initGameMode waits for before requesting the
            // next mode.
            TargetConfig r = new TargetConfig(input);
            gameModeMap.put(r.getGameMode().ordinal(), r);
            eventSubject.onNext(r);
            return true;
        }

        if (isDeviceMatch()) {
            // Battery level is the high nibble of byte 4: 0x52 gives 5.
            battery = (input[4] & 0xf0) >>> 4;
            Log.d(TAG, "batt=" + battery);

            // Slot replies are read only while the table is incomplete; after that the reply only
            // updates the battery.
            if (!isAllAmmoSet()) {
                // Unit is bits 0 to 1 of byte 4 and the slot number (1 to 5) is byte 5; dimension
                // and weight are 16-bit little-endian in bytes 6 to 9.
                int unit = input[4] & 3;
                byte ammoIndex = input[5];
                int dim = ByteBuffer.wrap(new byte[]{0, 0, input[7], input[6]}).getInt();
                int weight = ByteBuffer.wrap(new byte[]{0, 0, input[9], input[8]}).getInt();

                Log.d(TAG, "unit=" + unit + ", ammoIndex=" + (int) ammoIndex + ", bulletDim=" + dim + ", bulletWeight=" + weight);

                // Guards the array index below: a unit above 1 or a slot outside 1 to 5 is logged
                // and skipped.
                if (!isAmmoSlotInRange(unit, ammoIndex)) {
                    Log.e(TAG, "ammo slot out of range, unit=" + unit + ", ammoIndex=" + (int) ammoIndex);
                    return true;
                }

                ammoTable[unit][ammoIndex - 1][0] = dim;
                ammoTable[unit][ammoIndex - 1][1] = weight;

                // Walks the slots in order: after unit 0 slot 5 a different request goes out,
                // after unit 1 slot 5 none, and any other slot asks for the next one with 'G'
                // (0x47), unit, slot + 1.
                if (unit == 0 && ammoIndex == 5) {
                    sendCommand(new byte[]{});
                } else if (unit != 1 || ammoIndex != 5) {
                    // Request the next ammo slot
                    sendCommand(new byte[]{(byte) 0x47, (byte) unit, (byte) (ammoIndex + 1)});
                }

                // The last slot completes the table and starts startStatusPolling.
                if (isAllAmmoSet()) {
                    Log.d(TAG, "=====isAc6000Init done=====");
                    startStatusPolling();
                }
                return true;
            }

            Log.d(TAG, "=====isAc6000Init done 2=====");
            return true;
        }

        // Byte 3 packs unit (bits 0 to 1), secondary mode (bits 2 to 3) and mode (bits 4 to 7):
        // 0x25 gives unit 1, secondary mode 1, mode 2.
        unitType = input[3] & 3;
        secondaryMode = (input[3] & 0xc) >> 2;
        modeValue = (input[3] & 0xf0) >> 4;
        // Byte 4: light mode in bits 0 to 1, then green, red, blue and the down flag in bits 2 to
        // 5.
        lightMode = input[4] & 3;
        greenLight = ((input[4] >> 2) & 1) == 1;
        redLight = ((input[4] >> 3) & 1) == 1;
        blueLight = ((input[4] >> 4) & 1) == 1;
        downFlag = ((input[4] >> 5) & 1) == 1;

        // Masking with 0xff reads the signed bytes as 0 to 255.
        bulletDim = input[5] & 0xff;
        bulletWeight = input[6] & 0xff;
        // Byte 7: test speed in bits 0 to 1, accessory flag in bits 2 to 3, battery in bits 4 to
        // 7.
        testSpeed = input[7] & 3;
        battery = (input[7] & 0xF0) >>> 4;
        accessoryFlag = (input[7] & 0xC) >>> 2;

        // The counts need bytes up to 13; shorter replies keep the previous counts.
        if (input.length > 9) {
            // Each count is three little-endian bytes: 10 27 00 in bytes 8 to 10 gives 10000.
            totalCount = ByteBuffer.wrap(new byte[]{0, input[10], input[9], input[8]}).getInt() & 0x0fffffff;
            userCount = ByteBuffer.wrap(new byte[]{0, input[13], input[12], input[11]}).getInt() & 0x0fffffff;
        } else {
            Log.w(TAG, "there is no bullet count, becuase size is " + input.length);
        }
        Log.d(TAG, "read() isRed:" + isRedOn() + ", isGreen:" + isGreenOn() + "" + isBlueOn() +
                ", isDown:" + isDownSet() + ",getBulletDim:" + getBulletDim() + ", getBulletWeight:" +
                getBulletWeight() + ", getTestSpeed:" + getTestSpeed() + ", getBatt:" + getBattery() +
                "" + isAccessoryFlagOn() + ", userCount:" + getUserCount() +
                ", totalCount:" + getTotalCount());
        return true;
    }

    /**
     * BLE game status (command 76 at byte 2, as startGame filters): the same fields as the Wi-Fi
     * 'L' case two bytes later, since the BLE frame keeps its header, plus a 16-bit value in bytes
     * 12 and 13 kept only in reportField7.
     */
    private void parseGameStatus(byte[] input, GameStatusListener cb) {
        reportField1 = input[3];
        reportField2 = input[4];
        reportField3 = input[5];
        reportField4 = input[6];
        reportField5 = ByteBuffer.wrap(new byte[]{input[8], input[7]}).getShort();
        reportField6 = ByteBuffer.wrap(new byte[]{0, input[11], input[10], input[9]}).getInt();
        reportField7 = ByteBuffer.wrap(new byte[]{input[13], input[12]}).getShort();

        GameStatusReport r = new GameStatusReport(GameMode.fromNumVal(reportField1), reportField2, reportField3, reportField4, reportField5, reportField6);
        Log.d(TAG, r.toString());
        cb.onGameStatus(r);
    }

    private int getSecondaryMode() {
        return secondaryMode;
    }

    /**
     * Stores the key from a 'K' reply, the bytes at 3 and 4 and their sum as checksum seed, and
     * saves it per MAC address for later sessions.
     */
    private void parseKeyResponse(byte[] input) {
        // + binds before &, so the seed is the sum's low byte: bytes 0x90 (signed -112) and 0x20
        // give -80 & 0xff = 176, the same 144 + 32 that getChecksumSeed computes from the saved
        // unsigned values.
        checksumSeed = input[3] + input[4] & 0xff;
        keyPart1 = input[3];
        keyPart2 = input[4];

        DeviceDao dao = new DeviceDao(context);
        // Saved unsigned (0 to 255), so a later session's isKeyValid or getChecksumSeed rebuilds
        // the seed without a key exchange.
        dao.saveKey(getBleAddress(), input[3] & 0xff, input[4] & 0xff);
    }

    /**
     * Returns the version carried by a 'V' reply and caches it under fileSelect, or an empty
     * string when the reply is another command.
     */
    private String parseVersion(byte[] input, int fileSelect) {
        if (verboseLog) {
            Log.d(TAG, "parseVersion() bytes:" + StatsUtils.toHex(input) + ", fileSelect:" + fileSelect);
        }

        if (StatsUtils.isCommand('V', input)) {
            // The text lies between the command byte and the trailing checksum, indexes 3 to
            // length - 2.
            byte[] nameBytes = ArrayUtils.copyOfRange(input, 3, input.length - 1);
            String version = new String(nameBytes, StandardCharsets.ISO_8859_1);
            versionCache.put(fileSelect, version);

            if (verboseLog) {
                Log.d(TAG, "parseVersion() ver:" + version + ", fileSelect:" + fileSelect);
            }
            return version;
        }
        if (verboseLog) {
            Log.e(TAG, "parseVersion() is not V");
        }
        return "";
    }

    /**
     * establishConnection(false) connects without autoConnect, and bindUntilEvent ends the
     * connection stream when the activity is destroyed.
     */
    private Observable<RxBleConnection> createBleConnection(String address, LifecycleProvider<ActivityEvent> context) {
        return MyApplication.getSdk().getBleDevice(address)
                .establishConnection(false)
                .compose(context.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A non-empty version goes to cb.onFailure, which is how versions are delivered here, and the
     * listener under 86 is disposed; other notifications leave it listening.
     */
    private void onVersionResponse(final int fileSelect, final ResultListener cb, byte[] data) {
        String version = parseVersion(data, fileSelect);
        if (!TextUtils.isEmpty(version)) {
            cb.onFailure(fileSelect, version);
            Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(86);
            if (engNotifySubscription != null) {
                engNotifySubscription.dispose();
            }
        }
    }

    /**
     * Builds and writes the 'G' (0x47) frame by hand over BLE with the seeded checksum; the reply
     * is decoded by onDataNotification through parseGameModeStatus.
     */
    @SuppressLint("CheckResult")
    private void requestGameMode(int index) {
        Log.d(TAG, "readGameMode:" + index);
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x05;
        cmd[2] = 0x47;
        cmd[3] = (byte) index;
        cmd[4] = 0x00; // checksum
        int checksum = 0;
        for (int i = 0; i < 4; i++) {
            checksum += cmd[i];
        }
        // + binds before &: for index 2 the bytes sum to -86 + 5 + 71 + 2 = -8, and with a seed of
        // 176 the checksum is 168 (0xA8).
        cmd[4] = (byte) (checksum + getChecksumSeed() & 0xff);
        bleConnection.writeCharacteristic(writeCharUuid, cmd)
                .subscribe(data -> Log.d(TAG, "readGameMode() read cmd done :" + StatsUtils.toHex(cmd)),
                        throwable -> onReadGameModeError(cmd, throwable));
    }

    /**
     * BLE upgrade replies: a 6-byte 'A' acknowledges one packet and sends the next, any other 'A'
     * acknowledges the 'W' command and starts at packet 0, and 'N' is only logged.
     */
    private void onFirmwareResponse(FirmwareInfo firmwareInfo, ProgressListener cb, byte[] rawData) {
        if (StatsUtils.isCommand('A', rawData) && rawData.length == 6) {
            Log.d(TAG, "upgradeFw Got Ack:" + StatsUtils.toHex(rawData));

            // The acknowledged index is read only for the log; the next packet is chosen by
            // fwPacketIndex.
            byte[] packetIndex = {rawData[4], rawData[3]};
            short r = ByteBuffer.wrap(packetIndex).getShort();
            Log.d(TAG, "upgradeFw Got Ack , packet index:" + r);
            fwPacketIndex++;

            sendFirmwarePacket(firmwareInfo.loadData(), cb);
        } else if (StatsUtils.isCommand('N', rawData)) {
            Log.e(TAG, "upgradeFw Got NAK:" + StatsUtils.toHex(rawData));
        } else if (StatsUtils.isCommand('A', rawData)) {
            Log.d(TAG, "upgradeFw Got Ack:" + StatsUtils.toHex(rawData));
            fwPacketIndex = 0;
            sendFirmwarePacket(firmwareInfo.loadData(), cb);
        } else {
            Log.e(TAG, "upgradeFw Got unknown data:" + StatsUtils.toHex(rawData));
        }
    }

    private void clearVersionCache() {
        versionCache.clear();
    }

    /**
     * Reads one version over BLE with 'V' (0x56) and fileSelect, answering from versionCache when
     * it can.
     */
    private void readVersion(final int fileSelect, final ResultListener cb) {
        if (verboseLog) {
            Log.d(TAG, "readVersion, fileSelect=" + fileSelect);
        }

        String cacheVal = getCachedVersion(fileSelect);
        // A cached value is handed to cb.onFailure immediately, with no device round-trip.
        if (!cacheVal.isEmpty()) {
            if (verboseLog) {
                Log.d(TAG, "readVersion from cache, version=" + cacheVal);
            }
            cb.onFailure(fileSelect, cacheVal);
            return;
        }

        // Without a BLE connection nothing is sent and cb is not called.
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }

        // The listener is set up and stored under 86 before the request goes out; it has no
        // timeout and ends only when onVersionResponse or the next readVersion disposes it.
        Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(86);
        if (engNotifySubscription != null) {
            engNotifySubscription.dispose();
        }

        engNotifySubscription = bleConnection.setupNotification(notifyCharUuid)
                .doOnNext(setup -> {
                    if (verboseLog) {
                        Log.d(TAG, "readVersion() has been set up");
                    }
                })
                .flatMap(notifications -> notifications)
                .doOnDispose(() -> {
                    if (verboseLog) {
                        Log.d(TAG, "readVersion() doOnDispose");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onVersionResponse(fileSelect, cb, data), throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "readVersion() error:" + throwable.getLocalizedMessage());
                });
        pendingSubscriptions.put(86, engNotifySubscription);
        sendCommand(new byte[]{(byte) 0x56, (byte) fileSelect});
    }

    /**
     * Runs on 5 seconds of silence or a BLE error during the upgrade: up to three times, listening
     * restarts and 'W' is resent, and the device's acknowledgement of 'W' restarts at packet 0;
     * the fourth error goes to cb.onError with -2.
     */
    private void onFirmwareError(FirmwareInfo firmwareInfo, ProgressListener cb, Throwable throwable) {
        throwable.printStackTrace();
        Log.e(TAG, "regNoti4FwUpgrade() error:" + throwable.getLocalizedMessage());

        if (fwRetryCount < 3) {
            fwRetryCount++;
            listenFirmwareUpgrade(firmwareInfo, cb);
            upgradeFirmware(firmwareInfo);
        } else {
            cb.onError(-2, throwable.getLocalizedMessage());
        }
    }

    /**
     * True once every unit and slot of ammoTable has a non-zero dimension or weight.
     */
    private boolean isAllAmmoSet() {
        for (int i = 0; i < ammoTable.length; i++) {
            for (int j = 0; j < ammoTable[i].length; j++) {
                if (ammoTable[i][j][0] + ammoTable[i][j][1] == 0) {
                    Log.d(TAG, "isAc6000Init false");
                    return false;
                }
            }
        }

        Log.d(TAG, "isAc6000Init true");
        return true;
    }

    /**
     * Unit must be 0 or 1 and the slot 1 to 5 (1-based); callers pass values read straight from
     * device bytes.
     */
    private boolean isAmmoSlotInRange(int unit, int index) {
        return unit >= 0 && unit < ammoTable.length && index >= 1 && index <= ammoTable[unit].length;
    }

    private String getCachedVersion(int idx) {
        if (versionCache.containsKey(idx)) {
            return versionCache.get(idx);
        }
        return "";
    }

    /**
     * Sets up the listener for upgrade replies; callers run it before upgradeFirmware sends 'W',
     * so no acknowledgement is missed.
     */
    private void listenFirmwareUpgrade(final FirmwareInfo firmwareInfo, final ProgressListener cb) {
        // Over Wi-Fi, acknowledgements arrive as Ack and Nak reports on eventSubject from
        // dispatchWifiData.
        if (connectionType == ConnectionType.Wifi) {
            eventSubject
                    .filter(new Predicate<Object>() {
                        @Override
                        public boolean test(Object rawData) {
                            return rawData instanceof Ack || rawData instanceof Nak;
                        }
                    })
                    .timeout(10000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG, "upgradeFw onComplete");
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            Log.d(TAG, "upgradeFw onSubscribe");
                            // Kept so sendFirmwarePacket can end the listener after the last
                            // packet.
                            fwWifiSubscription = disposable;
                        }

                        @Override
                        public void onNext(Object rawData) {
                            if (rawData instanceof Ack) {
                                short packetIndex = ((Ack) rawData).getAckCode();

                                // A non-negative code acknowledges a packet and moves to the next;
                                // a negative one acknowledges the 'W' command and starts at packet
                                // 0.
                                if (packetIndex >= 0) {
                                    Log.d(TAG, "upgradeFw Got Ack , packet index:" + (int) packetIndex);
                                    fwPacketIndex = fwPacketIndex + 1;
                                } else {
                                    Log.d(TAG, "upgradeFw Got Ack");
                                    fwPacketIndex = 0;
                                }

                                sendFirmwarePacket(firmwareInfo.loadData(), cb);
                            } else if (rawData instanceof Nak) {
                                Nak r = (Nak) rawData;
                                // A Nak ends the listener and reports the device's error code.
                                fwWifiSubscription.dispose();
                                cb.onError(r.getErrorCode(), r.toString());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "upgradeFw onError:" + e.getLocalizedMessage());
                            cb.onError(-2, e.getLocalizedMessage());
                        }
                    });
            return;
        }

        // Over BLE, replies come on the notify characteristic and go to onFirmwareResponse;
        // errors, including 5 seconds without a notification, go to onFirmwareError.
        if (fwNotifySubscription != null) {
            fwNotifySubscription.dispose();
        }
        fwNotifySubscription = bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(setup -> Log.d(TAG, "regNoti4FwUpgrade() has been set up"))
                .flatMap(notifications -> notifications)
                .doOnDispose(() -> Log.d(TAG, "regNoti4FwUpgrade() doOnDispose"))
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(5L, TimeUnit.SECONDS)
                .subscribe(data -> onFirmwareResponse(firmwareInfo, cb, data),
                        throwable -> onFirmwareError(firmwareInfo, cb, throwable),
                        () -> Log.d(TAG, "regNoti4FwUpgrade notification onComplete"));
    }

    /**
     * Main BLE notification handler registered by setupDataNotification: dispatches on the command
     * byte at index 2, updates fields, drives multi-step reads (records, speed tests) and emits
     * the resulting report, if any, on eventSubject.
     */
    private void onDataNotification(DeviceCallback cb, byte[] input) {
        Log.d(TAG, "setupDataNotification() data receive:" + StatsUtils.toHex(input));

        // Wi-Fi bodies have no header, so they go to the same decoder SocketListener uses.
        if (connectionType == ConnectionType.Wifi) {
            dispatchWifiData(input);
        } else {
            if (input.length < 2) {
                Log.e(TAG, "data size is too short:" + input.length);
                return;
            }
            Object report = null;
            // The iTarget checks come first because codes 80 and 82 are also handled below, with
            // other meanings, for other models.
            if (isItarget() && 80 == input[2]) {
                SetTargetId sti = new SetTargetId(input);
                report = sti;
                Log.d(TAG, sti.toString());
            } else if (isItarget() && 82 == input[2]) {
                statusInfo = new TargetSystemStatus(input);
                Log.d(TAG, statusInfo.toString());
                report = statusInfo;
            } else if (isItarget() && 74 == input[2]) {
                AccessoriesStatus accy = new AccessoriesStatus(input);
                report = accy;
                Log.d(TAG, accy.toString());
            } else if (82 == input[2]) {
                // A bullet test result goes straight to cb and is not emitted on eventSubject.
                RecordItem item = new RecordItem(input);
                Log.d(TAG, "BULLET_TEST_REPORT rps:" + item.getRps() + ", speed:" + item.getSpeed() + ", display speed:" + item.getSpeedText());
                cb.onBulletReceived(item);
            } else if (86 == input[2]) {
                // VersionInfo expects the command at index 0, as in a Wi-Fi body, so the 2 header
                // bytes are dropped first.
                byte[] tmp = ArrayUtils.copyOfRange(input, 2, input.length);
                VersionInfo r = new VersionInfo(tmp);
                Log.d(TAG, "Got GET_VERSION:" + r);
                cb.onFirmwareVersion(r.getVersion());
                report = r;
            } else if (71 == input[2]) {
                Log.d(TAG, "Got READ_G_MODE");
                // parseGameModeStatus may send the next slot request or start polling as a side
                // effect.
                parseGameModeStatus(input);
                cb.onStatusUpdate();
            } else if (90 == input[2] && isDeviceMatch()) {
                // Unit and slot come from device bytes, so they are range-checked before indexing
                // ammoTable; an out-of-range pair emits nothing.
                if (!isAmmoSlotInRange(input[3], input[4])) {
                    Log.e(TAG, "CURRENT_AMMO_SETTING out of range, unit=" + input[3] + ", ammoIndex=" + input[4]);
                } else {
                    unit = input[3];
                    ammoIndex = input[4];
                    bulletDim = ByteBuffer.wrap(new byte[]{0, 0, input[6], input[5]}).getInt();
                    bulletWeight = ByteBuffer.wrap(new byte[]{0, 0, input[8], input[7]}).getInt();

                    ammoTable[unit][ammoIndex - 1][0] = bulletDim;
                    ammoTable[unit][ammoIndex - 1][1] = bulletWeight;

                    Log.d(TAG, "CURRENT_AMMO_SETTING unit=" + unit + ", ammoIndex=" + ammoIndex + ", bulletDim=" + bulletDim + ", bulletWeight=" + bulletWeight);

                    report = new DeviceEvent(ammoIndex, unit, bulletDim, bulletWeight);
                }
            } else if (80 == input[2]) {
                Log.d(TAG, "Got GET_RECORD_COUNT");
                // A 16-bit little-endian count in bytes 3 and 4; a count of 0 reports the current
                // list at once, otherwise records are fetched from 1.
                totalShotRecords = ByteBuffer.wrap(new byte[]{0, 0, input[4], input[3]}).getInt();
                Log.d(TAG, "totalShotRecord()=" + totalShotRecords);
                if (totalShotRecords != 0) {
                    requestRecord(1);
                } else {
                    report = new ItemList(shootRecords);
                }
            } else if (81 == input[2]) {
                // Records arrive one per reply: with a count of 3, replies for indexes 1 and 2
                // request the next, and index 3 saves the whole list to DeviceDao and emits it.
                int index = addShootRecord(input);
                if (index < totalShotRecords) {
                    requestRecord(index + 1);
                } else {
                    DeviceDao dao = new DeviceDao(context);
                    dao.saveRecords(getBleAddress(), shootRecords);
                    report = new ItemList(shootRecords);
                }
            } else if (98 == input[2]) {
                // A new speed-test download clears the shared RecordStore first; byte 3 is the
                // number of tests and byte 4 the start index, also kept as lapCount.
                RecordStore.getInstance().clear();
                totalSpeedTests = input[3];
                startSpeedIndex = input[4];
                RecordStore.getInstance().lapCount = input[4];
                Log.d(TAG, "ac6000 totalSpeedTestCount:" + totalSpeedTests);
                Log.d(TAG, "ac6000 startIndexSpeedTest:" + startSpeedIndex);
                if (totalSpeedTests != 0) {
                    requestSpeedTestRecord(1);
                } else {
                    report = new Placeholder();
                }
            } else if (99 == input[2]) {
                Log.d(TAG, "ac6000 bullet index:" + (int) input[3]);

                RecordStore.getInstance().add(new RecordItem(input, 0));

                // Byte 3 is the 1-based test index; each reply requests the next until it reaches
                // totalSpeedTests, then a Placeholder tells listeners the download has ended.
                if (input[3] < totalSpeedTests) {
                    requestSpeedTestRecord(input[3] + 1);
                } else {
                    Log.d(TAG, "ac6000 bullet total count:" + RecordStore.getInstance().size());
                    report = new Placeholder();
                }
            } else if (97 == input[2]) {
                Log.d(TAG, "ac6000 ClearSpeedTest");
                cb.onReset();
            } else if (116 == input[2]) {
                Log.d(TAG, "SELF_TEST result");
                report = new Value(input[3]);
            }

            if (null != report) {
                eventSubject.onNext(report);
            }
        }

        if (input[2] == (byte) 0x41) {
            Log.d(TAG, "");
        }
    }

    public boolean isRedOn() {
        return redLight;
    }

    /**
     * index is the 0-based slot; the change is sent to the device at once, and when it is the
     * current slot (ammoIndex == index + 1, e.g. index 2 with ammoIndex 3) the current dimension
     * is updated and announced too.
     */
    public void setAmmoDim(int unit, int index, int dim) {
        Log.d(TAG, "setAmmoDim: unit:" + unit + ", index:" + index + "" + dim);
        Log.d(TAG, "ammoIndex:" + ammoIndex);
        ammoTable[unit][index][0] = dim;
        if (ammoIndex == index + 1) {
            bulletDim = dim;
            eventSubject.onNext(new DeviceEvent(ammoIndex, unit, dim, bulletWeight));
        }
        resendAmmoSetting(unit, index);
    }

    public void requestBulletSetting() {
        Log.d(TAG, "getAC6000BulletSetting('G' (0x47)) ");
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            sendCommand(new byte[]{});
        }
    }

    public boolean isBlueOn() {
        return blueLight;
    }

    /**
     * Same flow as setAmmoDim, for the weight field.
     */
    public void setAmmoWeight(int unit, int index, int weight) {
        Log.d(TAG, "setAmmoWeight: unit:" + unit + ", index:" + index + ", weight:" + weight);
        Log.d(TAG, "ammoIndex:" + ammoIndex);
        ammoTable[unit][index][1] = weight;
        if (ammoIndex == index + 1) {
            bulletWeight = weight;
            eventSubject.onNext(new DeviceEvent(ammoIndex, unit, bulletDim, weight));
        }
        resendAmmoSetting(unit, index);
    }

    /**
     * Asks for accessory status and hands the first AccessoriesStatus report within 1 second to
     * al; a timeout reaches al.onMessage prefixed with "err:". The listener is attached before
     * sending since eventSubject does not replay.
     */
    public void queryStatus(AccessoriesListener al) {
        if (!isConnected()) {
            al.onMessage("disconnect");
            return;
        }

        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        return o instanceof AccessoriesStatus;
                    }
                })
                .take(1L)
                .timeout(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        al.onMessage("err:" + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        al.onAccessoriesStatus((AccessoriesStatus) o);
                    }
                });

        sendCommand(new byte[]{});
    }

    /**
     * BLE readiness comes from the scan result's freshness; Wi-Fi devices count as ready.
     */
    public Boolean isReady() {
        if (connectionType == ConnectionType.Ble) {
            return bleHelper != null && bleHelper.isFresh();
        }
        return Boolean.TRUE;
    }

    /**
     * Goes out in the status packet as bit 2 of byte 7.
     */
    public void setAccessoryFlag(boolean b) {
        accessoryFlag = b ? 1 : 0;
        sendStatusPacket();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Green and red exclude each other; the new state is sent at once in a status packet.
     */
    public void setGreenLight() {
        greenLight = true;
        redLight = false;
        sendStatusPacket();
    }

    public int getAmmoIndex() {
        return ammoIndex;
    }

    public void setRedLight() {
        redLight = true;
        greenLight = false;
        sendStatusPacket();
    }

    /**
     * Returns the live row for the current unit, so later writes show through it until a
     * disconnect replaces ammoTable.
     */
    public int[][] getUnitAmmoTable() {
        return ammoTable[unit];
    }

    /**
     * Stored one higher than the argument (0 becomes 1); setAccessoryTwo does the same, while
     * setAccessoryThree stores its value as given.
     */
    public void setAccessoryOne(int one) {
        accessoryOne = one + 1;
        sendAccessories();
    }

    public boolean isAccessoryFlagOn() {
        return accessoryFlag == 1;
    }

    /**
     * 'm' (0x6D) with sub-command 1 and the mode value.
     */
    public void sendMode(SystemMode m) {
        sendCommand(new byte[]{(byte) 0x6D, (byte) 0x01, (byte) m.getValue()});
    }

    public int getBattery() {
        return battery;
    }

    public void setAccessoryTwo(int two) {
        accessoryTwo = two + 1;
        sendAccessories();
    }

    public int getBulletDim() {
        return bulletDim;
    }

    public void sendAck(boolean userShootPending) {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{});
    }

    public int getBulletWeight() {
        return bulletWeight;
    }

    public void setAccessoryThree(int three) {
        accessoryThree = three;
        sendAccessories();
    }

    /**
     * Coin number from the last 'e' report, or 0 before one has arrived.
     */
    public int getLastModeValue() {
        if (modeInfo != null) {
            return modeInfo.getCoinNumber();
        }
        return 0;
    }

    public void setTestSpeed(int speedFlag) {
        testSpeed = speedFlag;
        sendStatusPacket();
    }

    public void sendNoop() {
        sendCommand(new byte[]{});
    }

    /**
     * Only changes the local unit used to index ammoTable and in ammo commands; nothing is sent.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * For BLE, reads the library's state for the device at sessionId and maps it, reporting
     * anything other than connecting, connected or disconnected as DISCONNECTING; for Wi-Fi it
     * asks connectionManager.
     */
    public ConnectionState getConnectionState() {
        if (connectionType == ConnectionType.Ble) {
            // Without a scan result there is no BLE device to ask.
            if (bleHelper == null) {
                return ConnectionState.DISCONNECTED;
            }
            RxBleConnection.RxBleConnectionState state = MyApplication.getSdk().getBleDevice(sessionId).getConnectionState();
            if (state == RxBleConnection.RxBleConnectionState.CONNECTING) {
                return ConnectionState.CONNECTING;
            }
            if (state == RxBleConnection.RxBleConnectionState.CONNECTED) {
                return ConnectionState.CONNECTED;
            }
            if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                return ConnectionState.DISCONNECTED;
            }
            return ConnectionState.DISCONNECTING;
        }
        if (connectionManager != null && connectionManager.isConnect()) {
            return ConnectionState.CONNECTED;
        }
        if (connectionManager != null && connectionManager.isDisconnecting()) {
            return ConnectionState.DISCONNECTING;
        }
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Subscribes onDataNotification to the notify characteristic; the caller owns and must dispose
     * the returned Disposable, and gets null when bleConnection is not set yet.
     */
    public Disposable setupDataNotification(DeviceCallback cb) {
        if (bleConnection == null) {
            return null;
        }

        return bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(setup -> Log.d(TAG, "setupDataNotification() done."))
                .flatMap(notifications -> notifications)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onDataNotification(cb, data), throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "setupDataNotification error:" + throwable.getLocalizedMessage());
                });
    }

    public int getDeviceModelCode() {
        return DeviceModels.Companion.getModelCode(getName());
    }

    /**
     * Starts the stored configuration for modeNum and routes the device's game status reports to
     * callback until stopGame (Wi-Fi) or another use of key 76 (BLE).
     */
    public void startGame(int modeNum, GameStatusListener callback) {
        Log.d(TAG, "startGame2");
        if (!isConnected()) {
            Log.d(TAG, "startGame2 disconnected");
            return;
        }
        // Modes without a stored config are reported to callback and not sent.
        if (!gameModeMap.containsKey(modeNum)) {
            callback.onMessage("no settings for game mode " + modeNum);
            return;
        }
        if (connectionType == ConnectionType.Wifi) {
            if (responseSubscription != null) {
                responseSubscription.dispose();
            }

            // Attached before the start command so the first report is not missed; it has no
            // timeout and lives until disposed.
            responseSubscription = eventSubject
                    .filter(new Predicate<Object>() {
                        @Override
                        public boolean test(Object rawData) {
                            return rawData instanceof GameStatusReport;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Object>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            callback.onMessage(e.getMessage());
                        }

                        @Override
                        public void onNext(Object o) {
                            GameStatusReport r = (GameStatusReport) o;
                            Log.d(TAG, "GameStatusReport:" + r);
                            callback.onGameStatus(r);
                        }
                    });
        } else {
            Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(76);
            if (engNotifySubscription != null) {
                engNotifySubscription.dispose();
            }

            engNotifySubscription = bleConnection
                    .setupNotification(notifyCharUuid)
                    .doOnNext(setup -> Log.d(TAG, "startGame notification has been set up"))
                    .flatMap(notifications -> notifications)
                    .doOnDispose(() -> Log.d(TAG, "startGame notification doOnDispose"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(new Predicate<byte[]>() {
                        @Override
                        public boolean test(byte[] input) {
                            return input[2] == 76;
                        }
                    })
                    .subscribe(data -> onStartGameData(callback, data), throwable -> {
                        throwable.printStackTrace();
                        Log.e(TAG, "startGame notification error:" + throwable.getLocalizedMessage());
                    });
            pendingSubscriptions.put(76, engNotifySubscription);
        }

        // TargetConfig produces the command bytes for the connection type; sendCommand adds
        // framing and checksum.
        sendCommand(gameModeMap.get(modeNum).toBytes(connectionType));
    }

    /**
     * Ends the Wi-Fi report listener and sends the stop command; a BLE game listener under key 76
     * stays until something replaces it.
     */
    public void stopGame() {
        if (responseSubscription != null) {
            responseSubscription.dispose();
        }
        byte cmd = (byte) (connectionType == ConnectionType.Wifi ? 0x58 : 0x53); //'X' or 'S'
        sendCommand(new byte[]{cmd, (byte) 0x58, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
    }

    public void readVersionOf(int idx, ResultListener rl) {
        readVersion(idx, rl);
    }

    /**
     * A missing mode yields a zero-valued config that is not stored, so changes made to it are not
     * kept.
     */
    public TargetConfig getGameMode(int num) {
        Log.d(TAG, "gameModes isEmpty?:" + gameModeMap.isEmpty());
        Log.d(TAG, "gameModes containsKey?:" + gameModeMap.containsKey(num));
        return gameModeMap.containsKey(num) ? gameModeMap.get(num) : new TargetConfig(num, 0, 0, 0, 0, 0);
    }

    /**
     * Hand-built 5-byte BLE frame: 'U' (0x55) for "UNIT" or 'B' (0x42) for anything else, then 1
     * or 0 for the state and the seeded checksum.
     */
    public void setBinding(String command, boolean state) {
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }
        Log.d(TAG, "unitBind:" + state);

        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xAA;      //Header
        cmd[1] = (byte) 0x05;      //Length
        cmd[2] = command.equals("UNIT") ? (byte) 0x55 : (byte) 0x42;
        cmd[3] = state ? (byte) 0x01 : (byte) 0x00;
        cmd[4] = (byte) 0x00; // checksum

        // With "UNIT" and true the bytes sum to -86 + 5 + 85 + 1 = 5; adding a seed of 176 gives
        // 181 (0xB5).
        int checksum = 0;
        for (int i = 0; i < 4; i++) {
            checksum += cmd[i];
        }
        checksum += getChecksumSeed();
        cmd[4] = (byte) (checksum & 0xFF);

        final byte[] finalCmd = cmd;
        bleConnection.writeCharacteristic(writeCharUuid, cmd)
                .subscribe(data -> Log.d(TAG, "unitBind() cmd done :" + StatsUtils.toHex(finalCmd)), throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "unitBind error: cmd:" + finalCmd + "" + throwable.getLocalizedMessage());
                });
    }

    /**
     * Lazily loads the key pair saved for this MAC address when no seed is held; a non-zero seed
     * is returned as it is.
     */
    public int getChecksumSeed() {
        if (checksumSeed == 0) {
            DeviceDao dao = new DeviceDao(context);
            TargetRecord r = dao.getRecord(getBleAddress());
            keyPart1 = r.getKey1();
            keyPart2 = r.getKey2();
            checksumSeed = keyPart1 + keyPart2;
        }

        return checksumSeed;
    }

    /**
     * Same frame as setBinding with 'D' (0x44) as the command.
     */
    public void setUnitFlash(boolean state) {
        if (bleConnection == null || getConnectionState() != ConnectionState.CONNECTED) {
            return;
        }

        Log.d(TAG, "unitFlash:" + state);

        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xAA;      //Header
        cmd[1] = (byte) 0x05;      //Length
        cmd[2] = (byte) 0x44;      //Command
        cmd[3] = state ? (byte) 0x01 : (byte) 0x00;
        cmd[4] = (byte) 0x00; // checksum

        int checksum = 0;
        for (int i = 0; i < 4; i++) {
            checksum += cmd[i];
        }
        checksum += getChecksumSeed();
        cmd[4] = (byte) (checksum & 0xFF);

        final byte[] finalCmd = cmd;
        bleConnection.writeCharacteristic(writeCharUuid, cmd)
                .subscribe(data -> Log.d(TAG, "unitFlash() cmd done :" + StatsUtils.toHex(finalCmd)), throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "unitFlash error: cmd:" + finalCmd + "" + throwable.getLocalizedMessage());
                });
    }

    /**
     * Only edits the stored config for that mode, keyed by its ordinal; the device sees it at the
     * next startGame, and a mode without a stored config is ignored.
     */
    public void updateGame(GameMode gameMode, int round, int timeout, int level, int hostage, int
            upTime, int cDValue) {
        Log.d(TAG, "updateGame gameMode:" + gameMode.toString() + ", round:" + round + ", timeout:"
                + timeout + ", level:" + level
                + ", hostage:" + hostage + ", upTime:" + upTime);

        TargetConfig c = gameModeMap.get(gameMode.ordinal());
        if (c != null) {
            c.setRound(round);
            c.setTimeout(timeout);
            c.setHostage(hostage);
            c.setLevel(level);
            c.setUptime(upTime);
            c.setTotalTime(cDValue);
            Log.d(TAG, c.toString());
        }
    }

    public void queryInfo() {
        queryInfoWithCallback(null);
    }

    /**
     * Replaces the helper with a newer scan result, keeping the name and isReady's freshness check
     * current.
     */
    public void updateScanResult(ScanResult scanResult) {
        bleHelper = new DeviceStatusHelper(scanResult);
    }

    /**
     * Requests mileage and passes the first MileageInfos within 3 seconds to callback, which may
     * be null; queryInfo passes null and so only triggers the request.
     */
    public void queryInfoWithCallback(MileageListener callback) {
        if (!isConnected()) {
            return;
        }
        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        return o instanceof MileageInfos;
                    }
                })
                .take(1L)
                .timeout(3000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onMessage("err:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        if (callback != null) {
                            callback.onMileage((MileageInfos) o);
                        }
                    }
                });

        sendCommand(new byte[]{});
    }

    /**
     * The raw name (BLE advertised name or Wi-Fi name) mapped to a model name, which isItarget,
     * isAceTarget and the DeviceMaps lookup use.
     */
    public String getProcessedName() {
        String name = connectionType == ConnectionType.Ble ? bleHelper.getName() : deviceName;
        return DeviceModels.Companion.getModelName(name);
    }

    public String getName() {
        if (connectionType == ConnectionType.Ble) {
            return bleHelper.getName();
        }
        return deviceName;
    }

    /**
     * Sends the settings as one 'S' (0x53) frame in the byte layout parseGameModeStatus reads; it
     * writes only over BLE and only logs when no BLE connection is up.
     */
    public void sendStatusPacket() {
        // Byte 3: mode (bits 4-7), secondary mode (bits 2-3), unit (bits 0-1)
        byte modeNum = (byte) (getModeValue() & 0xff);
        byte secondaryMode = (byte) (getSecondaryMode() & 0xff);
        byte unitType = (byte) (getUnitType() & 3);

        // Example: mode 2, secondary mode 1 and unit 1 give 2 << 4 | 1 << 2 | 1 = 0x25.
        byte callerFlags = (byte) (modeNum << 4 | (secondaryMode << 2 | unitType));
        if (verboseLog) Log.d(TAG, "data3=" + String.format("", callerFlags));

        // Byte 4: light mode (bits 0-1), green (2), red (3), blue (4), clear user shoot (5)
        byte data4 = (byte) ((isGreenOn() ? 1 : 0) << 2);
        if (verboseLog) Log.d(TAG, "isGreen data4=" + String.format("isGreen 0x%02X ", data4));
        data4 = (byte) (data4 | (byte) ((isRedOn() ? 1 : 0) << 3));
        if (verboseLog) Log.d(TAG, "isRed data4=" + String.format("", data4));

        // Byte 4 example: green on, red and blue off, light mode 1 and a pending clear give 0x04 |
        // 0x01 | 0x20 = 0x25.
        byte lightMode = (byte) (getLightMode() & 3);
        data4 = (byte) ((byte) (data4 | lightMode) | (byte) ((isBlueOn() ? 1 : 0) << 4));
        if (verboseLog) Log.d(TAG, "" + String.format("", data4));

        data4 = (byte) (data4 | (byte) ((userShootPending ? 1 : 0) << 5));
        // Cleared as soon as it is encoded, so the bit appears only in the next packet built after
        // clearUserShoot.
        userShootPending = false;
        if (verboseLog) Log.d(TAG, "clearUserShoot data4=" + String.format("", data4));

        byte data5 = (byte) (getBulletDim() & 0xff);
        if (verboseLog) Log.d(TAG, "data5=" + String.format("", data5));

        byte data6 = (byte) (getBulletWeight() & 0xff);
        if (verboseLog) Log.d(TAG, "data6=" + String.format("", data6));

        if (verboseLog) Log.d(TAG, "getTestSpeed=" + getTestSpeed());
        if (verboseLog) Log.d(TAG, "" + isAccessoryFlagOn());

        // Byte 7: test speed (bits 0-1), accessory flag (bit 2)
        byte data7 = (byte) ((byte) (getTestSpeed() & 3) | (byte) ((isAccessoryFlagOn() ? 1 : 0) << 2));
        if (verboseLog) Log.d(TAG, "data7=" + String.format("", data7));

        // Nine bytes: header, length 9, 'S', bytes 3 to 7, and the checksum over the first eight
        // bytes plus the seed.
        byte[] cmd = new byte[]{(byte) 0xAA, (byte) 0x09, (byte) 0x53, callerFlags, data4, data5, data6, data7, 0x0};

        //Checksum
        int checksum = 0;
        for (int i = 0; i < cmd.length - 1; i++) {
            checksum += cmd[i];
        }
        checksum += getChecksumSeed();

        cmd[cmd.length - 1] = (byte) (checksum & 0xFF);
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            bleConnection.writeCharacteristic(writeCharUuid, cmd).subscribe(read -> onWriteDone(cmd, read), throwable -> {
                throwable.printStackTrace();
                Log.e(TAG, "write() error:" + throwable.getLocalizedMessage());
            });
        } else {
            if (bleConnection == null) {
                Log.w(TAG, "write() fail, rxBleConnection is null");
            }

            Log.w(TAG, "write() fail, getConnectionState()=" + getConnectionState() + ", name is:" + getName());
        }
    }

    /**
     * Requests power status and passes the first TargetSystemStatus within 3 seconds to callback;
     * AceTarget models get a different request.
     */
    public void queryPowerStatus(TargetStatusListener callback) {
        if (!isConnected()) {
            if (callback != null) {
                callback.onMessage("disconnect");
            }
            return;
        }

        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object rawData) {
                        return rawData instanceof TargetSystemStatus;
                    }
                })
                .take(1L)
                .timeout(3000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        if (callback != null) {
                            callback.onTargetStatus((TargetSystemStatus) o);
                        }
                    }
                });

        if (isAceTarget()) {
            sendCommand(new byte[]{});
        } else {
            sendCommand(new byte[]{});
        }
    }

    @Override
    public Boolean isItarget() {
        return getProcessedName().startsWith("iTarget");
    }

    public int getDeviceType() {
        return DeviceModels.Companion.getDeviceType(getName());
    }

    @Override
    public void onConnectResult(FirmwareInfo firmwareInfo, ProgressListener cb) {
        if (!isConnected()) {
            cb.onError(-3, "not connected!");
            return;
        }

        // Each new upgrade gets the full three retries.
        fwRetryCount = 0;

        // Register for Ack/Nak before sending the upgrade command
        listenFirmwareUpgrade(firmwareInfo, cb);
        upgradeFirmware(firmwareInfo);
    }

    /**
     * 'M' (0x4D) with the mode number, sent only over a connected BLE link.
     */
    public void setMode(int modeNum) {
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            sendCommand(new byte[]{(byte) 0x4D, (byte) modeNum});
        }
    }

    public List<RecordHeader> getShootRecords() {
        return shootRecords;
    }

    public void sendPingIfReady() {
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            sendCommand(new byte[]{});
        }
    }

    /**
     * 'c' (0x63) with the 1-based index; the 99 reply in onDataNotification chains to the next
     * index.
     */
    public void requestSpeedTestRecord(int index) {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{(byte) 0x63, (byte) index});
    }

    public void getRecords() {
        sendCommand(new byte[]{});
    }

    public int getTestSpeed() {
        return testSpeed;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public void requestStatus() {
        sendEmptyCommand();
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Waits for a Battery report ('d') and passes the first within 1 second to callback.onBattery;
     * a timeout or a lost connection reaches onMessage.
     */
    public void queryGameSetting(BatteryListener callback) {
        if (!isConnected()) {
            callback.onMessage("connection is disconnected");
            return;
        }
        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        return o instanceof Battery;
                    }
                })
                .take(1L)
                .timeout(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onMessage("err:" + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        Battery info = (Battery) o;
                        callback.onBattery(info);
                    }
                });

        sendCommand(new byte[]{});
    }

    public String getBleAddress() {
        return bleHelper.getMacAddress();
    }

    public void refreshDeviceInfo() {
        fetchInfoFromDevice();
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Sends a 4-byte engineering read (header, length 4, cmdType, seeded checksum) and routes the
     * matching reply through onReadEngResponse, which parses it and calls cb; the listener has no
     * timeout.
     */
    public void readEngValue(final RawDataListener cb, int cmdType) {
        Disposable engNotifySubscription = (Disposable) pendingSubscriptions.get(cmdType);
        if (engNotifySubscription != null) {
            engNotifySubscription.dispose();
        }

        byte[] cmd = new byte[4];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x04; //len
        cmd[2] = (byte) (cmdType & 0xff); // cmd
        cmd[3] = (byte) 0x00; // checksum
        // For cmdType 73 the bytes sum to -86 + 4 + 73 = -9; with a seed of 176 the checksum is
        // 167 (0xA7).
        int checksum = 0;
        for (int i = 0; i < 3; i++) {
            checksum += cmd[i];
        }
        checksum += getChecksumSeed();
        cmd[3] = (byte) (checksum & 0xff);

        final byte[] finalCmd = cmd;
        engNotifySubscription = bleConnection
                .setupNotification(notifyCharUuid)
                .doOnNext(setup -> Log.d(TAG, "readEng() has been set up"))
                .flatMap(notifications -> notifications)
                .doOnDispose(() -> Log.d(TAG, "readEng() doOnDispose"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onReadEngResponse(cmdType, cb, data), throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "readEng error:" + throwable.getLocalizedMessage());
                });
        // Stored under cmdType before the write, so the reply cannot be missed and a repeated read
        // of the same command replaces the listener.
        pendingSubscriptions.put(cmdType, engNotifySubscription);
        Log.d(TAG, "readEng() send:" + StatsUtils.toHex(finalCmd));
        bleConnection.writeCharacteristic(writeCharUuid, finalCmd)
                .subscribe(data -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    Log.e(TAG, "write error: cmd:" + finalCmd + "" + throwable.getLocalizedMessage());
                });
    }

    public int getUserCount() {
        return this.userCount;
    }

    /**
     * Loads the key if needed and reports whether one is held: "lighter bt" devices take it from
     * the scan record, others from the record saved for this MAC address.
     */
    public boolean isKeyValid() {
        if (isLighterBt()) {
            int[] res = bleHelper.getKeyPair();
            keyPart1 = res[0];
            keyPart2 = res[1];
            checksumSeed = keyPart1 + keyPart2;
            return true;
        }
        // Loaded once per session: a non-zero seed means a key is already held.
        if (checksumSeed == 0) {
            DeviceDao dao = new DeviceDao(context);
            TargetRecord r = dao.getRecord(getBleAddress());
            if (r != null) {
                if (verboseLog) {
                    Log.d(TAG, r.toString());
                }
                keyPart1 = r.getKey1();
                keyPart2 = r.getKey2();
                checksumSeed = keyPart1 + keyPart2;
                // The saved record also restores the shoot record list from an earlier session.
                if (r.getRecords() != null) {
                    shootRecords = r.getRecords();
                }
            }
        }
        return checksumSeed != 0;
    }

    /**
     * Serves the held serial number, or reads it with engineering command 73 and then calls cb
     * with the value parseEngData stored.
     */
    public void getSerialNumber(final SerialNumberCallback cb) {
        if (TextUtils.isEmpty(serialNumber)) {
            readEngValue(new RawDataListener() {
                @Override
                public void onRawData(byte[] data) {
                    cb.onSerialNumber(serialNumber);
                }
            }, 73);
        } else {
            cb.onSerialNumber(serialNumber);
        }
    }

    /**
     * Reads the game mode configurations one after another: each TargetConfig emitted by
     * parseGameModeStatus triggers the next request, until gameModeMap holds 5 entries.
     */
    public void initGameMode(ConnectionCallback callback) {
        Log.d(TAG, "initGameMode()");

        if (!isConnected()) {
            callback.onDisconnected();
            return;
        }
        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        return o instanceof TargetConfig;
                    }
                })
                .doOnNext(this::readNextGameMode)
                .doOnDispose(() -> Log.d(TAG, "readGameMode doOnDispose"))
                .takeUntil(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        Log.d(TAG, "readGameMode, takeUntil, gameModeSize=" + gameModeMap.size());
                        return gameModeMap.size() == 5;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                        Log.d(TAG, "readGameMode onComplete()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "readGameMode onError()" + e.getLocalizedMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        Log.d(TAG, "readGameMode onSubscribe()");
                    }

                    @Override
                    public void onNext(Object o) {
                        Log.d(TAG, "readGameMode onNext()");
                        callback.onDisconnected();
                    }
                });

        // The first read (index 0) is sent directly, so the counter starts at 1 for
        // readNextGameMode.
        gameModeReadIndex = 0;
        gameModeReadIndex = gameModeReadIndex + 1;
        this.requestGameMode(0);
    }

    /**
     * Requests device status and passes the first DeviceStatus within 3 seconds to listener; when
     * not connected, listener is not called.
     */
    public void queryStatusReport(UpgradeStatusListener listener) {
        if (!isConnected()) {
            return;
        }

        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object o) {
                        return o instanceof DeviceStatus;
                    }
                })
                .take(1L)
                .timeout(3000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onMessage("err:" + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        listener.onStatus((DeviceStatus) o);
                    }
                });

        sendCommand(new byte[]{});
    }

    /**
     * Parses one record reply, appends it and returns its index, which onDataNotification compares
     * with totalShotRecords.
     */
    public int addShootRecord(byte[] input) {
        RecordHeader recordHeader = new RecordHeader(input);
        Log.d(TAG, "shoot->" + recordHeader);

        shootRecords.add(recordHeader);
        return recordHeader.index;
    }

    public void sendKeepAlive() {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{});
    }

    public Boolean isDeviceMatch() {
        return getProcessedName().startsWith("");
    }

    /**
     * Reads a version through the report bus (a VersionInfo from either transport) with a 1-second
     * timeout; the version is cached and goes to cb.onFailure, while errors and a lost connection
     * go to cb.onSuccess with a message.
     */
    public void readVersionFromDevice(final int fileSelect, final ResultListener cb) {
        Log.d(TAG, "readVersion2 fileSelect:" + fileSelect);

        String cacheVal = getCachedVersion(fileSelect);
        if (!cacheVal.isEmpty()) {
            if (verboseLog) {
                Log.d(TAG, "readVersion from cache, version=" + cacheVal);
            }
            cb.onFailure(fileSelect, cacheVal);
            return;
        }

        if (!isConnected()) {
            cb.onSuccess(fileSelect, "connection is disconnected");
            return;
        }

        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object data) {
                        return data instanceof VersionInfo;
                    }
                })
                .take(1L)
                .timeout(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object data) {
                        VersionInfo v = (VersionInfo) data;
                        versionCache.put(fileSelect, v.getVersion());
                        cb.onFailure(fileSelect, v.getVersion());
                    }

                    @Override
                    public void onError(Throwable e) {
                        cb.onSuccess(fileSelect, "err:" + e.getMessage());
                    }
                });
        sendCommand(new byte[]{(byte) 86, (byte) fileSelect});
    }

    /**
     * 'Z' (0x5A, 90) with the slot; 90 is the reply code onDataNotification handles as
     * CURRENT_AMMO_SETTING.
     */
    public void sendAmmoIndex(int selection) {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{(byte) 0x5A, (byte) selection});
    }

    @Override
    public String toString() {
        return "name:" + getName() + ", mac address:" + getSessionId();
    }

    /**
     * 'q' (0x71) with sub-command 2, then the mode.
     */
    public void sendAccessoryMode(int mode) {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{(byte) 0x71, (byte) 0x02, (byte) mode});
    }

    public Boolean isAceTarget() {
        return getProcessedName().startsWith("AceTarget");
    }

    public void clearShootRecords() {
        this.shootRecords.clear();
    }

    /**
     * Needs a prior 'm' report, which is what sets gameSetting.
     */
    public boolean isArcade() {
        return gameSetting.getMode() == SystemMode.Arcade;
    }

    /**
     * Passes each UpgradeStatus to listener with no take(1), so the stream ends only after 10
     * seconds without one; onError then reports completion if the last status said complete, else
     * an error message.
     */
    public void waitUpgradeStatus(final UpgradeListener listener) {
        eventSubject
                .filter(new Predicate<Object>() {
                    @Override
                    public boolean test(Object data) {
                        return data instanceof UpgradeStatus;
                    }
                })
                .timeout(10000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (upgradeStatus != null && upgradeStatus.isComplete()) {
                            listener.onUpgradeComplete();
                        } else {
                            listener.onMessage("upgrade status err:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object data) {
                        upgradeStatus = (UpgradeStatus) data;
                        Log.d(TAG, upgradeStatus.toString());
                        listener.onUpgradeStatus(upgradeStatus);
                    }
                });
    }

    public void sendSync() {
        if (!isConnected()) {
            return;
        }
        sendCommand(new byte[]{});
    }

    /**
     * BLE needs both a held connection and the library reporting CONNECTED; Wi-Fi asks
     * connectionManager.
     */
    public boolean isConnected() {
        Log.d(TAG, "isConnected, type=" + connectionType);
        if (connectionType == ConnectionType.Ble) {
            return null != bleConnection && getConnectionState() == ConnectionState.CONNECTED;
        }
        if (connectionManager == null) {
            return false;
        }
        Log.d(TAG, "cm.isConnect()=" + connectionManager.isConnect());
        return connectionManager.isConnect();
    }

    public void sendPingIfConnected() {
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            sendCommand(new byte[]{});
        }
    }

    /**
     * Resets the local user count and sends a status packet carrying the clear bit.
     */
    public void clearUserShoot() {
        userCount = 0;
        userShootPending = true;
        sendStatusPacket();
    }

    public boolean isDownSet() {
        return downFlag;
    }

    public void sendReset() {
        sendCommand(new byte[]{});
    }

    /**
     * Starts a connection, with listener receiving every later connection event; BLE allows 5
     * retries, Wi-Fi reports through SocketListener.
     */
    public void connect(LifecycleProvider<ActivityEvent> context, DeviceStateListener listener) {
        Log.d(TAG, "connect, isConnecting:" + isConnecting);

        // Disposing an earlier attempt runs its onConnectDispose before the new attempt begins.
        if (connectSubscription != null) {
            connectSubscription.dispose();
        }
        isConnecting = true;

        connectionListener = listener;
        listener.onConnecting(this);
        if (connectionType == ConnectionType.Ble) {
            retryCount = 5;
            connectBle(context);
        } else {
            connectWifi();
        }
    }

    public boolean isGreenOn() {
        return greenLight;
    }

    /**
     * index is the 1-based slot: it becomes current, its stored values are announced and 'Y'
     * (0x59) selects it on the device; nothing changes without a BLE connection.
     */
    public void setAmmoIndex(int index) {
        Log.d(TAG, "setAC6000Ammo ammoIndex=" + index);
        if (bleConnection != null && getConnectionState() == ConnectionState.CONNECTED) {
            ammoIndex = index;
            bulletDim = ammoTable[unit][index - 1][0];
            bulletWeight = ammoTable[unit][index - 1][1];
            eventSubject.onNext(new DeviceEvent(index, unit, bulletDim, bulletWeight));
            sendCommand(new byte[]{(byte) 0x59, (byte) unit, (byte) index});
        }
    }

    /**
     * BLE disconnects by disposing the connection subscription, which runs onConnectDispose; Wi-Fi
     * asks the socket to disconnect and SocketListener reports it.
     */
    public void disconnect() {
        if (connectionType == ConnectionType.Ble) {
            if (connectSubscription != null) {
                connectSubscription.dispose();
            }
        } else {
            if (null != connectionManager) {
                connectionManager.disconnect();
            }
        }
    }

    /**
     * AceTarget models are low when any level in the last 'd' report is 20 or less, so such a
     * report must have arrived; other models when the battery nibble is 0 or 1.
     */
    public boolean isLowBattery() {
        if (isAceTarget()) {
            for (int i = 0; i < batteryStatus.getLevels().length; i++) {
                Log.d(TAG, "" + i + "" + batteryStatus.getLevels()[i]);
                if (batteryStatus.getLevels()[i] <= 20) {
                    return true;
                }
            }
            return false;
        }
        return battery <= 1;
    }

    /**
     * 'E' (0x45) with the accessory values; AceTarget gets three values, other models skip
     * accessoryTwo.
     */
    public void sendAccessories() {
        Log.d(TAG, "setAccessories()");
        if (!isConnected()) {
            return;
        }

        if (isAceTarget()) {
            sendCommand(new byte[]{(byte) 0x45, (byte) accessoryOne, (byte) accessoryTwo, (byte) accessoryThree});
        } else {
            sendCommand(new byte[]{(byte) 0x45, (byte) accessoryOne, (byte) accessoryThree});
        }
    }

    /**
     * Runs after a BLE write succeeds and writeCommand's delay has passed; over Wi-Fi writeCommand
     * does not call it.
     */
    private interface WriteCallback {
        void onWritten();
    }

    private interface SyncCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * Outcome of validateKey: success on the device's acknowledgement, failure on the 2-second
     * timeout or an error.
     */
    private interface ValidateCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * Bridges OkSocket events to connectionListener and eventSubject; each received body goes
     * through dispatchWifiData.
     */
    private class SocketListener extends SocketActionAdapter {
        @Override
        public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
            Log.d(TAG, "onSocketConnectionSuccess");
            if (null != connectionListener) {
                connectionListener.onConnected(DeviceConnection.this);
            }
            eventSubject.onNext(new StatusDevicePair(ConnectionState.CONNECTED, DeviceConnection.this));
        }

        @Override
        public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
            super.onSocketDisconnection(info, action, e);
            Log.d(TAG, "onSocketDisconnection, action:" + action + ", exception:" + e);
            if (null != connectionListener) {
                connectionListener.onDisconnected(DeviceConnection.this);
            }

            eventSubject.onNext(new StatusDevicePair(ConnectionState.DISCONNECTED, DeviceConnection.this));
        }

        @Override
        public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
            super.onSocketReadResponse(info, action, data);

            Log.d(TAG, "onSocketReadResponse=" + StatsUtils.toHex(data.getBodyBytes()));
            dispatchWifiData(data.getBodyBytes());
        }

        @Override
        public void onSocketWriteResponse(ConnectionInfo info, String action, ISendable data) {
            super.onSocketWriteResponse(info, action, data);

            Log.d(TAG, "onSocketWriteResponse:" + StatsUtils.toHex(data.parse()));
            // Each completed socket write is reported with its byte count.
            eventSubject.onNext(new WriteResult(data.parse().length));
        }
    }

    // The chronograph's measurement, init, self test and settings steps, and the wait before a Wi-Fi upgrade.
    private boolean autoShutdown;

    /** Starts measuring: sends the settings the measurement runs with (mode, unit, test speed). */
    public void startMeasure() {
        sendStatusPacket();
    }

    /**
     * AC6000 init: once connected, reads the ammo table slot by slot ('G' replies, which carry the
     * battery too), then the current ammo; and reports DeviceReady, on which the host sends the
     * init command.
     */
    public void startInit() {
        if (isConnected()) {
            // requestBulletSetting sends only over a connected BLE link, while DeviceReady is
            // emitted for any connected device.
            requestBulletSetting();
            eventSubject.onNext(new DeviceReady());
        }
    }

    /** Asks for the stored speed tests (answered by 98, then the records by 99, then Placeholder). */
    public void sendInitCommand() {
        sendCommand(new byte[]{(byte) 0x62});
    }

    /** Asks for a self test (answered by 116 with the result, emitted as a Value). */
    public void startSelfTest() {
        sendCommand(new byte[]{(byte) 0x74});
    }

    public int getBulletCount() {
        return RecordStore.getInstance().size();
    }

    public boolean isAutoShutdownEnabled() {
        return autoShutdown;
    }

    public void setAutoShutdown(boolean enabled) {
        autoShutdown = enabled;
    }

    /** Restores the settings the app sends (metric unit, test speed off) and sends them. */
    public void restore() {
        unit = 0;
        testSpeed = 0;
        sendStatusPacket();
    }

    /** Wi-Fi upgrade: runs onReady when the device reports its normal (not upgrading) status. */
    public void prepareUpgrade(final int fileIndex, final Runnable onReady) {
        queryStatusReport(new UpgradeStatusListener() {
            @Override
            public void onMessage(String message) {
                Log.w(TAG, "prepareUpgrade(" + fileIndex + ") " + message);
            }

            @Override
            public void onStatus(DeviceStatus status) {
                // Only status 0 runs onReady; any other status, or a timeout, which is only
                // logged, leaves it unrun.
                if (status.getStatus() == 0) {
                    onReady.run();
                }
            }
        });
    }
}
