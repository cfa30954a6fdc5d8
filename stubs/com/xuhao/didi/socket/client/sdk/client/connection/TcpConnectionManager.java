package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for OkSocket's connection manager: a plain TCP client. connect() opens the socket on a
 * reader thread, which then cuts the stream into frames with the reader protocol of the options:
 * getHeaderLength() bytes of header, then getBodyLength(header, order) bytes of body. Writes go
 * out on a writer thread. The receivers hear every event on one callback thread, in order.
 */
public class TcpConnectionManager implements IConnectionManager {
    private static final String ACTION_CONNECTION_SUCCESS = "action_connection_success";
    private static final String ACTION_CONNECTION_FAILED = "action_connection_failed";
    private static final String ACTION_DISCONNECTION = "action_disconnection";
    private static final String ACTION_READ_COMPLETE = "action_read_complete";
    private static final String ACTION_WRITE_COMPLETE = "action_write_complete";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final ConnectionInfo info;
    private final List<SocketActionAdapter> receivers = new CopyOnWriteArrayList<>();
    private volatile OkSocketOptions options = new OkSocketOptions.Builder().build();
    private volatile Connection current;
    private volatile boolean connected;
    private volatile boolean disconnecting;

    public TcpConnectionManager(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public IConnectionManager option(OkSocketOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public IConnectionManager registerReceiver(SocketActionAdapter receiver) {
        receivers.add(receiver);
        return this;
    }

    @Override
    public IConnectionManager unRegisterReceiver(SocketActionAdapter receiver) {
        receivers.remove(receiver);
        return this;
    }

    /**
     * Does nothing until the previous connection has ended (open, being opened or still closing).
     */
    @Override
    public synchronized void connect() {
        if (current != null) {
            return;
        }
        Connection connection = new Connection();
        current = connection;
        Thread reader = new Thread(() -> run(connection), "OkSocket reader " + info);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public synchronized void disconnect() {
        Connection connection = current;
        if (connection == null) {
            return;
        }
        disconnecting = true;
        connection.disconnectRequested = true;
        connection.close();
    }

    /**
     * Dropped unless connected, as OkSocket does.
     */
    @Override
    public IConnectionManager send(ISendable sendable) {
        Connection connection = current;
        if (connection == null || !connected) {
            return this;
        }
        try {
            connection.writer.execute(() -> {
                try {
                    OutputStream out = connection.socket.getOutputStream();
                    out.write(sendable.parse());
                    out.flush();
                    dispatch(connection, r -> r.onSocketWriteResponse(info, ACTION_WRITE_COMPLETE, sendable));
                } catch (IOException e) {
                    // the reader thread sees the closed socket and reports the disconnection
                    connection.close();
                }
            });
        } catch (RejectedExecutionException e) {
            // the connection has just ended
        }
        return this;
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public boolean isDisconnecting() {
        return disconnecting;
    }

    private void run(Connection connection) {
        try {
            connection.socket.connect(new InetSocketAddress(info.getIp(), info.getPort()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            end(connection);
            if (connection.disconnectRequested) {
                dispatch(connection, r -> r.onSocketDisconnection(info, ACTION_DISCONNECTION, null));
            } else {
                dispatch(connection, r -> r.onSocketConnectionFailed(info, ACTION_CONNECTION_FAILED, e));
            }
            connection.events.shutdown();
            return;
        }
        connected = true;
        dispatch(connection, r -> r.onSocketConnectionSuccess(info, ACTION_CONNECTION_SUCCESS));

        IOException error;
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                IReaderProtocol protocol = options.getReaderProtocol();
                byte[] head = new byte[protocol.getHeaderLength()];
                in.readFully(head);
                int bodyLength = protocol.getBodyLength(head, options.getReadByteOrder());
                // Only a negative length is refused here; OkSocket also refuses a body larger than
                // the maximum read size set in its options.
                if (bodyLength < 0) {
                    throw new IOException("read body length is wrong: " + bodyLength);
                }
                byte[] body = new byte[bodyLength];
                in.readFully(body);
                OriginalData data = new OriginalData(body);
                dispatch(connection, r -> r.onSocketReadResponse(info, ACTION_READ_COMPLETE, data));
            }
        } catch (IOException e) {
            error = e;
        }
        end(connection);
        Exception cause = connection.disconnectRequested ? null : error;
        // Nothing reconnects in this stub; OkSocket's default reconnect manager tries again after
        // a disconnection caused by an error.
        dispatch(connection, r -> r.onSocketDisconnection(info, ACTION_DISCONNECTION, cause));
        connection.events.shutdown();
    }

    private synchronized void end(Connection connection) {
        connection.close();
        connection.writer.shutdownNow();
        if (current == connection) {
            current = null;
            connected = false;
            disconnecting = false;
        }
    }

    private void dispatch(Connection connection, Event event) {
        connection.events.execute(() -> {
            for (SocketActionAdapter receiver : receivers) {
                event.send(receiver);
            }
        });
    }

    private interface Event {
        void send(SocketActionAdapter receiver);
    }

    private static ExecutorService singleDaemonThread(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private class Connection {
        final Socket socket = new Socket();
        final ExecutorService writer = singleDaemonThread("OkSocket writer " + info);
        final ExecutorService events = singleDaemonThread("OkSocket callbacks " + info);
        volatile boolean disconnectRequested;

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
