package com.pelvetia.acetech.standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the target system reached over Wi-Fi: a TCP server on a loopback address at the
 * port DeviceConnection dials (58918). It reads the app's frames (0x85, total length, body,
 * checksum: the sum of the bytes before it) and answers each with the frame DeviceConnection
 * parses for it (0x85, total length, command, data, checksum), from the state it keeps: a
 * setting written is read back, a game started runs and reports until its rounds are shown.
 * <ul>
 * <li>a blank command (the app sends several, all alike): the status reports, target system
 * 'u', accessories 'J', battery 'd', mileage 'q', device status 's', coin number 'e' and system
 * mode 'm';
 * <li>'V' file: that file's version; 'm' 1 mode: the system mode 'm' now in force;
 * <li>'E' levels: the accessories 'J' as set; 'q' 2 id (clear that target's mileage), 'Z' index: an Ack;
 * <li>'X' mode... : starts the game (an Ack), then one 'L' report a tick, ending with mode 88;
 * 'X' 88: stops it;
 * <li>'W' file length: an Ack, then an Ack with each 'F' packet's index; once the length has
 * come, the device passes the file on to its targets ({@link #flashTargets()}), reporting their
 * progress a tick apart in the upgrade status 'r' (target id, percent for each target, fixed and
 * moving: 50, then 100); the device status 's' is 1 from the 'W' until the targets are done;
 * <li>a frame whose length or checksum is wrong, or an unknown command: a Nak.
 * </ul>
 */
public class WifiDevice implements Closeable {
    public static final int PORT = 58918;
    public static final int GAME_STOP = 88;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** Every frame the app sent, as read. */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Wi-Fi device clock");
        t.setDaemon(true);
        return t;
    });

    // What the device keeps.
    private final Map<Integer, String> versions = new HashMap<>();
    private int systemMode = 0;
    private final int[] accessories = {3, 3, 2};
    private int[] batteryLevels = {90, 75, 60, 15};
    private final int targets = 3;
    private int[] movingTargets = {7};
    private final int coins = 2;
    private final int[][] mileages = {{1, 1200, 50000}, {2, 800, 50000}};
    private int upgradeLength = -1;
    private int flashProgress = -1;
    private int upgradeReceived;
    private int gameMode = GAME_STOP;
    private int gameRounds;
    private int hit, miss;
    private long gameStart;
    private ScheduledFuture<?> game;
    private long tickMillis = 500;

    /** Listens on address:58918; address is any loopback address, 127.x.y.z. */
    public WifiDevice(InetAddress address) throws IOException {
        versions.put(1, "1.00");
        versions.put(2, "1.00");
        versions.put(3, "1.00");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        Thread accept = new Thread(this::accept, "Wi-Fi device " + address.getHostAddress());
        accept.setDaemon(true);
        accept.start();
    }

    public WifiDevice(String address) throws IOException {
        this(InetAddress.getByName(address));
    }

    public String getAddress() {
        return server.getInetAddress().getHostAddress();
    }

    public synchronized void setBatteryLevels(int... levels) {
        batteryLevels = levels;
    }

    /** The moving targets' ids, as the status report gives them. */
    public synchronized void setMovingTargets(int... ids) {
        movingTargets = ids;
    }

    public synchronized void setTickMillis(long millis) {
        tickMillis = millis;
    }

    /** Closes the connections and the port: the device stops answering. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
        clock.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread reader = new Thread(() -> serve(s), "Wi-Fi device client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[2];
                in.readFully(header);
                int length = header[1] & 0xff;
                byte[] frame = Arrays.copyOf(header, Math.max(length, 2));
                in.readFully(frame, 2, frame.length - 2);
                received.add(frame);
                answer(frame);
            }
        } catch (IOException e) {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends one frame to every connected app: 0x85, total length, payload, checksum. */
    public synchronized void send(int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0x85;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        frame[frame.length - 1] = checksum(frame);
        for (Socket s : clients) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException ignored) {
                // the reader thread sees the closed socket
            }
        }
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    private synchronized void answer(byte[] f) {
        if (f[0] != (byte) 0x85 || f.length < 3 || f[f.length - 1] != checksum(f)) {
            send('N', 1);
            return;
        }
        if (f.length == 3) {
            sendStatus();
            return;
        }
        switch (f[2]) {
            case 'V':
                String v = versions.getOrDefault((int) f[3], "");
                int[] payload = new int[v.length() + 1];
                payload[0] = 'V';
                for (int i = 0; i < v.length(); i++) {
                    payload[i + 1] = v.charAt(i);
                }
                send(payload);
                break;
            case 'm':
                systemMode = f[4];
                send('m', systemMode);
                break;
            case 'E':
                for (int i = 0; i < accessories.length && i + 3 < f.length - 1; i++) {
                    accessories[i] = f[i + 3];
                }
                send('J', accessories[0], accessories[1], accessories[2]);
                break;
            case 'q':
            case 'Z':
                send('A', f[2]);
                break;
            case 'X':
                if (f[3] == GAME_STOP && game == null) {
                    send('A', 'X');
                } else if (f[3] == GAME_STOP) {
                    endGame();
                } else {
                    startGame(f[3], f[5]);
                }
                break;
            case 'W':
                upgradeLength = (f[4] & 0xff) | (f[5] & 0xff) << 8 | (f[6] & 0xff) << 16 | (f[7] & 0xff) << 24;
                upgradeReceived = 0;
                send('A');
                break;
            case 'F':
                upgradeReceived += f.length - 6;
                send('A', f[3], f[4]);
                if (upgradeLength >= 0 && upgradeReceived >= upgradeLength) {
                    upgradeLength = -1;
                    flashTargets();
                }
                break;
            default:
                send('N', 2);
        }
    }

    private void sendStatus() {
        int[] status = new int[4 + movingTargets.length];
        status[0] = 'u';
        status[1] = targets;
        status[2] = movingTargets.length;
        status[3] = coins;
        for (int i = 0; i < movingTargets.length; i++) {
            status[4 + i] = movingTargets[i];
        }
        send(status);
        send('J', accessories[0], accessories[1], accessories[2]);
        int[] battery = new int[2 + batteryLevels.length];
        battery[0] = 'd';
        battery[1] = batteryLevels.length;
        for (int i = 0; i < batteryLevels.length; i++) {
            battery[2 + i] = batteryLevels[i];
        }
        send(battery);
        int[] mileage = new int[1 + 9 * mileages.length];
        mileage[0] = 'q';
        for (int i = 0; i < mileages.length; i++) {
            mileage[1 + 9 * i] = mileages[i][0];
            for (int b = 0; b < 4; b++) {
                mileage[2 + 9 * i + b] = mileages[i][1] >> (8 * b);
                mileage[6 + 9 * i + b] = mileages[i][2] >> (8 * b);
            }
        }
        send(mileage);
        send('s', upgradeLength >= 0 || flashProgress >= 0 ? 1 : 0);
        send('e', coins);
        send('m', systemMode);
    }

    /**
     * The device passes the firmware it was sent on to its targets: 's' reports 1 until it is
     * done, and each tick an upgrade status 'r' gives every target's progress (50, then 100).
     */
    public synchronized void flashTargets() {
        flashProgress = 0;
        clock.schedule(this::flashTick, tickMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void flashTick() {
        flashProgress += 50;
        int all = targets + movingTargets.length; // numbered 1 to all, as the app lists them
        int[] status = new int[1 + 2 * all];
        status[0] = 'r';
        for (int i = 0; i < all; i++) {
            status[1 + 2 * i] = i + 1;
            status[2 + 2 * i] = flashProgress;
        }
        send(status);
        if (flashProgress < 100) {
            clock.schedule(this::flashTick, tickMillis, TimeUnit.MILLISECONDS);
        } else {
            flashProgress = -1;
        }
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
        send('A', 'X');
        game = clock.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
    }

    /** One target shown: every third is missed. */
    private synchronized void tick() {
        if (gameMode == GAME_STOP) {
            return;
        }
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
        }
        gameMode = GAME_STOP;
        report(GAME_STOP);
    }

    /** 'L' mode, hit, miss, bad, score (16 bit), time in 10 ms (24 bit), low bytes first. */
    private void report(int mode) {
        int score = hit * 100;
        int time = (int) (System.currentTimeMillis() - gameStart) / 10;
        send('L', mode, hit, miss, 0, score, score >> 8, time, time >> 8, time >> 16);
    }
}
