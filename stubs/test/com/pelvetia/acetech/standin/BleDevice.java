package com.pelvetia.acetech.standin;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.internal.scan.ScanRecordImplCompat;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * Stand-in for a chronograph or target reached over BLE, as RxAndroidBle's RxBleDevice: it
 * advertises its name and a record whose bytes 26-29 hold its serial, the first two of which are
 * its pairing key on a model that gives its key in the advert; it connects, and answers each frame
 * the app writes (0xAA, total length, command, data, checksum) with notifications in the same
 * format, on its own radio thread a few milliseconds later, from the state it keeps.
 * <p>
 * The checksum is the sum of the bytes before it, plus key1 + key2 on every frame but the two of
 * pairing: the blank key request (answered by 'K' key1 key2 once the pairing button is pressed,
 * {@link #pairingDelayMillis} later) and 'K' key1 key2 (answered by an Ack 'A' when it is the
 * device's key, else a Nak 'N'). A frame with a wrong checksum gets a Nak. The others:
 * <ul>
 * <li>a blank command (the app sends several, all alike): on a chronograph its status 'G' for the
 * next ammo slot it has not reported (byte 4: battery level 0-4 in the high nibble, unit in the low
 * bits; slot; bullet dimension and weight, 16 bit each), once all ten are the current ammo 'Z' unit
 * slot dim weight, then the status 'G' of that slot; on a target its system status 'R' and its
 * accessories 'J' (scoreboard brightness, target sound);
 * <li>on a target, 'G' mode: that game mode's settings 'G' mode level round hostage timeout(16)
 * total time(16) up time, as it keeps them; 'S' mode settings...: keeps them and starts the game;
 * <li>'G' unit slot: that slot's status 'G'; 'S' 0 unit slot dim weight: stores the slot;
 * 'Y' unit slot or 'Z' slot: selects the ammo, reported as 'Z' unit slot dim weight;
 * <li>'L' time (32 bit): sets its clock; 'V' file: the version; 't': the self test result;
 * 'b': the speed tests it holds ('b' count start), then each by 'c' index ('c' index rps speed);
 * 'Q' index: a record header (index, time, bullet count); 'D', 'I', 'J' alone: engineering data
 * (status words, serial text, flags); 'S' mode...: starts a game that reports 'L' (its time in
 * 10 ms) until its rounds are shown; 'S' 88: stops it; 'W' length: upgrade, then an Ack with each 'F' index;
 * <li>other settings ('S' status, 'M', 'U', 'B', 'D' on/off, 'm', 'E', 'q'): an Ack 'A' command.
 * </ul>
 * {@link #shoot(double)} reports a shot ('R' rps speed energy), {@link #setBattery(int)} a new
 * battery level ('G'), {@link #takeTargetId(int)} a target that took its id ('P' id),
 * {@link #dropConnection()} loses the link.
 */
public class BleDevice implements RxBleDevice {
    private static final int GAME_STOP = 88;
    private final String name;
    private final String macAddress;
    private final boolean target;
    private final byte[] serial;
    private final int key1, key2;
    private final BehaviorSubject<RxBleConnectionState> state =
            BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED);
    private final PublishSubject<byte[]> notifications = PublishSubject.create();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BLE device radio");
        t.setDaemon(true);
        return t;
    });
    private final RxBleConnection connection;
    private ObservableEmitter<RxBleConnection> link;
    /** Every frame the app wrote, as written. */
    public final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    /** How long the user takes to press the pairing button after the app asks for the key. */
    public volatile long pairingDelayMillis = 300;
    private final long latencyMillis = 15;

    // What the device keeps.
    private int battery = 4;
    private final int[][][] ammo = {
            {{450, 53}, {450, 68}, {550, 100}, {635, 130}, {762, 480}},
            {{177, 790}, {177, 1050}, {216, 1430}, {250, 2500}, {300, 4000}}};
    private int unit = 0;
    private int ammoIndex = 1;
    private int statusCursor = 0;
    private int statusFlags;
    private long clockOffsetMillis;
    private final List<int[]> speedTests = new ArrayList<>();
    private final List<int[]> recordHeaders = new ArrayList<>();
    private long lastShot;
    private int gameMode = GAME_STOP, gameRounds, hit, miss;
    private long gameStart;
    /** A target's settings of each game mode 0-4: level, round, hostage, timeout (s), total time, up time. */
    private final int[][] modes = {{1, 2, 1, 24, 0, 0}, {2, 3, 1, 36, 0, 1}, {3, 2, 2, 32, 0, 2}, {2, 4, 1, 48, 0, 3}, {1, 1, 1, 0, 0, 0}};
    private final int scoreboardBrightness = 6, targetSound = 3;
    private ScheduledFuture<?> game;

    /**
     * @param serial four bytes advertised at 26-29; on a model that gives its key in the advert
     *               the first two are the key
     * @param key1   first byte of the pairing key the device answers a key request with
     * @param key2   its second byte
     */
    public BleDevice(String name, String macAddress, boolean target, byte[] serial, int key1, int key2) {
        this.name = name;
        this.macAddress = macAddress;
        this.target = target;
        this.serial = serial;
        this.key1 = key1;
        this.key2 = key2;
        recordHeaders.add(new int[]{1, 1700000000, 10});
        recordHeaders.add(new int[]{2, 1700086400, 5});
        connection = (RxBleConnection) Proxy.newProxyInstance(RxBleConnection.class.getClassLoader(),
                new Class<?>[]{RxBleConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setupNotification":
                            if (args.length == 1 && args[0] instanceof UUID) {
                                return Observable.just(notifications.hide());
                            }
                            break;
                        case "writeCharacteristic":
                            if (args[0] instanceof UUID) {
                                byte[] frame = ((byte[]) args[1]).clone();
                                return Single.fromCallable(() -> receive(frame))
                                        .subscribeOn(Schedulers.from(radio));
                            }
                            break;
                        case "toString":
                            return "connection to " + this;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                    }
                    throw new UnsupportedOperationException(method.toString());
                });
    }

    /** The scan result a scan reports for this device now. */
    public ScanResult scanResult() {
        byte[] bytes = new byte[62];
        byte[] flags = {2, 0x01, 0x06};
        System.arraycopy(flags, 0, bytes, 0, 3);
        bytes[3] = 27; // manufacturer data: type, company 0xFFFF, 24 bytes
        bytes[4] = (byte) 0xFF;
        bytes[5] = (byte) 0xFF;
        bytes[6] = (byte) 0xFF;
        System.arraycopy(serial, 0, bytes, 26, 4);
        byte[] nameBytes = name.getBytes();
        bytes[31] = (byte) (nameBytes.length + 1); // scan response: complete local name
        bytes[32] = 0x09;
        System.arraycopy(nameBytes, 0, bytes, 33, nameBytes.length);
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        manufacturerData.put(0xFFFF, Arrays.copyOfRange(bytes, 7, 31));
        return new ScanResult(this, -60, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES,
                new ScanRecordImplCompat(Collections.emptyList(), manufacturerData, Collections.emptyMap(),
                        0x06, Integer.MIN_VALUE, name, bytes));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public RxBleConnectionState getConnectionState() {
        return state.getValue();
    }

    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return state.distinctUntilChanged();
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.<RxBleConnection>create(emitter -> {
            state.onNext(RxBleConnectionState.CONNECTING);
            emitter.setCancellable(() -> {
                synchronized (this) {
                    if (link == emitter) {
                        link = null;
                        state.onNext(RxBleConnectionState.DISCONNECTED);
                    }
                }
            });
            radio.schedule(() -> {
                synchronized (this) {
                    link = emitter;
                    statusCursor = 0;
                }
                state.onNext(RxBleConnectionState.CONNECTED);
                emitter.onNext(connection);
            }, latencyMillis, TimeUnit.MILLISECONDS);
        });
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {
        return establishConnection(autoConnect);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public String toString() {
        return name + " " + macAddress;
    }

    /** The link is lost (out of range, switched off): the connection ends with an error. */
    public synchronized void dropConnection() {
        if (link != null) {
            ObservableEmitter<RxBleConnection> lost = link;
            link = null;
            state.onNext(RxBleConnectionState.DISCONNECTED);
            lost.tryOnError(new BleDisconnectedException(macAddress, 8));
        }
    }

    /** The battery level changes (0 to 4): a connected device reports its status 'G'. */
    public synchronized void setBattery(int level) {
        battery = level;
        reportSlot(unit, ammoIndex);
    }

    /** The user stores an ammo (dimension and weight x 100) in a slot of the device's table and selects it. */
    public synchronized void selectAmmo(int unit, int slot, int dim, int weight) {
        ammo[unit][slot - 1] = new int[]{dim, weight};
        this.unit = unit;
        ammoIndex = slot;
    }

    /** A shot passes the chronograph at this speed (m/s): an 'R' report. */
    public synchronized void shoot(double speed) {
        long now = System.currentTimeMillis();
        int rps = lastShot == 0 ? 0 : (int) (100000 / Math.max(now - lastShot, 1));
        lastShot = now;
        int[] slot = ammo[0][ammoIndex - 1]; // the selected slot's metric weight, in g x 100
        int energy = (int) (0.5 * slot[1] / 100.0 / 1000.0 * speed * speed * 100);
        int hundredths = (int) Math.round(speed * 100);
        speedTests.add(new int[]{rps, hundredths});
        notifyLater(0, 'R', rps, rps >> 8, hundredths, hundredths >> 8, energy, energy >> 8);
    }

    /** A target of the system takes the id it was given (the device's set-target-ID acknowledgement): 'P' id. */
    public synchronized void takeTargetId(int id) {
        notifyLater(0, 'P', id);
    }

    /** The device's clock, as last set by the app. */
    public synchronized long getClockMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    private void notifyLater(long delay, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) sum(frame);
        radio.schedule(() -> {
            if (link != null) {
                notifications.onNext(frame);
            }
        }, latencyMillis + delay, TimeUnit.MILLISECONDS);
    }

    private static int sum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return sum;
    }

    private synchronized byte[] receive(byte[] f) {
        written.add(f);
        int n = f.length;
        if (n < 3 || f[0] != (byte) 0xAA || (f[1] & 0xff) != n) {
            notifyLater(0, 'N', 1);
            return f;
        }
        boolean plain = f[n - 1] == (byte) sum(f);
        boolean seeded = f[n - 1] == (byte) (sum(f) + key1 + key2);
        if (n == 3 && plain) {
            notifyLater(pairingDelayMillis, 'K', key1, key2);
        } else if (f[2] == 'K' && n == 6 && plain) {
            if (f[3] == (byte) key1 && f[4] == (byte) key2) {
                notifyLater(0, 'A', 'K');
            } else {
                notifyLater(0, 'N', 3);
            }
        } else if (!seeded) {
            notifyLater(0, 'N', 2);
        } else if (n == 3) {
            if (target) {
                notifyLater(0, 'R', 1, 3, 1, 0, 0);
                notifyLater(0, 'J', scoreboardBrightness, targetSound, 0, 0, 0);
            } else if (statusCursor < 10) {
                int slot = statusCursor++;
                reportSlot(slot / 5, slot % 5 + 1);
            } else {
                reportAmmo();
                reportSlot(unit, ammoIndex);
            }
        } else {
            answer(f, n);
        }
        return f;
    }

    private void answer(byte[] f, int n) {
        switch (f[2]) {
            case 'G':
                if (target && n == 5 && f[3] >= 0 && f[3] < modes.length) {
                    int[] m = modes[f[3]];
                    notifyLater(0, 'G', f[3], m[0], m[1], m[2], m[3], m[3] >> 8, m[4], m[4] >> 8, m[5]);
                    return;
                }
                if (n == 6 && f[3] >= 0 && f[3] < 2 && f[4] >= 1 && f[4] <= 5) {
                    statusCursor = f[3] * 5 + f[4];
                    reportSlot(f[3], f[4]);
                } else {
                    reportSlot(unit, ammoIndex);
                }
                return;
            case 'S':
                if (n == 11 && f[3] == 0 && f[4] >= 0 && f[4] < 2 && f[5] >= 1 && f[5] <= 5) {
                    ammo[f[4]][f[5] - 1][0] = (f[6] & 0xff) | (f[7] & 0xff) << 8;
                    ammo[f[4]][f[5] - 1][1] = (f[8] & 0xff) | (f[9] & 0xff) << 8;
                } else if (n == 11 && f[3] == GAME_STOP) {
                    endGame();
                } else if (n == 13 && f[3] >= 0 && f[3] < modes.length) {
                    modes[f[3]] = new int[]{f[4], f[5], f[6], (f[7] & 0xff) | (f[8] & 0xff) << 8,
                            (f[9] & 0xff) | (f[10] & 0xff) << 8, f[11]};
                    startGame(f[3], f[5]);
                } else if (n == 9) {
                    statusFlags = f[3];
                }
                notifyLater(0, 'A', 'S');
                return;
            case 'Y':
            case 'Z':
                if (f[2] == 'Y' && f[3] >= 0 && f[3] < 2) {
                    unit = f[3];
                }
                int index = f[n - 2];
                if (index >= 1 && index <= 5) {
                    ammoIndex = index;
                }
                reportAmmo();
                return;
            case 'L':
                long set = ((f[3] & 0xffL) | (f[4] & 0xffL) << 8 | (f[5] & 0xffL) << 16 | (f[6] & 0xffL) << 24) * 1000;
                clockOffsetMillis = set - System.currentTimeMillis();
                notifyLater(0, 'A', 'L');
                return;
            case 'V':
                notifyLater(0, 'V', f[3] + '0', '.', '0', '2');
                return;
            case 't':
                notifyLater(0, 't', 1);
                return;
            case 'b':
                notifyLater(0, 'b', speedTests.size(), 1);
                return;
            case 'c':
                if (f[3] >= 1 && f[3] <= speedTests.size()) {
                    int[] shot = speedTests.get(f[3] - 1);
                    notifyLater(0, 'c', f[3], shot[0], shot[0] >> 8, shot[1], shot[1] >> 8);
                } else {
                    notifyLater(0, 'N', 4);
                }
                return;
            case 'Q':
                int record = (f[3] & 0xff) | (f[4] & 0xff) << 8;
                if (record >= 1 && record <= recordHeaders.size()) {
                    int[] h = recordHeaders.get(record - 1);
                    notifyLater(0, 'Q', h[0], h[0] >> 8, h[1], h[1] >> 8, h[1] >> 16, h[1] >> 24,
                            h[2], h[2] >> 8, h[2] >> 16, h[2] >> 24);
                } else {
                    notifyLater(0, 'N', 4);
                }
                return;
            case 'W':
                notifyLater(0, 'A', 'W');
                return;
            case 'F':
                notifyLater(0, 'A', f[3], f[4]);
                return;
        }
        if (n == 4 && f[2] == 'D') {
            int[] words = new int[17];
            words[0] = 'D';
            for (int i = 0; i < 8; i++) {
                words[1 + 2 * i] = 100 * (i + 1);
                words[2 + 2 * i] = (100 * (i + 1)) >> 8;
            }
            notifyLater(0, words);
        } else if (n == 4 && f[2] == 'I') {
            String text = String.format("SN%02X%02X%02X%02X%06d", serial[0], serial[1], serial[2], serial[3], 1);
            int[] payload = new int[17];
            payload[0] = 'I';
            for (int i = 0; i < 16; i++) {
                payload[1 + i] = text.charAt(i);
            }
            notifyLater(0, payload);
        } else if (n == 4 && f[2] == 'J') {
            notifyLater(0, 'J', 1, 0, 2, 0, 3, 0, 4, 0, 1, 2, 3, 4, 0, 0, 0, 0x05);
        } else {
            notifyLater(0, 'A', f[2]);
        }
    }

    private void reportAmmo() {
        int[] slot = ammo[unit][ammoIndex - 1];
        notifyLater(0, 'Z', unit, ammoIndex, slot[0], slot[0] >> 8, slot[1], slot[1] >> 8);
    }

    private void reportSlot(int unit, int slot) {
        int[] s = ammo[unit][slot - 1];
        notifyLater(0, 'G', statusFlags, battery << 4 | unit, slot, s[0], s[0] >> 8, s[1], s[1] >> 8);
    }

    private void startGame(int mode, int rounds) {
        if (game != null) {
            game.cancel(false);
        }
        gameMode = mode;
        gameRounds = Math.max(rounds, 1);
        hit = 0;
        miss = 0;
        gameStart = System.currentTimeMillis();
        game = radio.scheduleAtFixedRate(this::tick, 500, 500, TimeUnit.MILLISECONDS);
    }

    private synchronized void tick() {
        if ((hit + miss + 1) % 3 == 0) {
            miss++;
        } else {
            hit++;
        }
        if (hit + miss >= gameRounds) {
            endGame();
        } else {
            report(gameMode);
        }
    }

    private void endGame() {
        if (game != null) {
            game.cancel(false);
            game = null;
            gameMode = GAME_STOP;
            report(GAME_STOP);
        }
    }

    /** 'L' mode hit miss bad score(16) time in 10 ms(24) shots(16), low bytes first. */
    private void report(int mode) {
        int score = hit * 100;
        int time = (int) (System.currentTimeMillis() - gameStart) / 10;
        notifyLater(0, 'L', mode, hit, miss, 0, score, score >> 8, time, time >> 8, time >> 16,
                hit + miss, 0);
    }
}
