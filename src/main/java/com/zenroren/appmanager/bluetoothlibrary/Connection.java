/*
 * Each connect call starts its own thread. That thread opens an RFCOMM socket to the serial port
 * service, optionally arms a timer that closes it after five seconds, then reads newline-ended
 * text until the socket ends. State changes and lines are posted to the main thread through
 * mainHandler, ending in DISCONNECTED after a connection or in onConnectionFailed otherwise.
 * disconnect closes the latest socket from any thread, which ends whichever phase that thread is
 * in.
 */
package com.zenroren.appmanager.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A serial-port (RFCOMM) connection to a device, opened and read off the main thread; the
 * listeners are called on the main thread.
 */
public class Connection {
    /**
     * Passed to onConnectionStateChanged; CONNECTION_FAILED goes to onConnectionFailed instead.
     */
    public static final int CONNECTING = 101;
    public static final int CONNECTED = 102;
    public static final int DISCONNECTED = 103;
    public static final int CONNECTION_FAILED = 104;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds.
     */
    private static final long CONNECT_TIMEOUT = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the worker thread after connect starts it, so enableConnectTimeout must come before
     * connect to take effect.
     */
    private boolean connectTimeout;
    /**
     * Written by the worker thread and closed by disconnect on another thread, hence volatile;
     * with several connect calls it holds the latest socket.
     */
    private volatile BluetoothSocket socket;

    public Connection(Context context) {
    }

    public void enableConnectTimeout() {
        connectTimeout = true;
    }

    public void connect(final BluetoothDevice device, final boolean secure,
                        final BluetoothListener.onConnectionListener connectionListener,
                        final BluetoothListener.onReceiveListener receiveListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket current = null;
                boolean connected = false;
                // A daemon timer, so a pending timeout doesn't keep the process alive.
                Timer timer = new Timer(true);
                try {
                    current = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                            : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket = current;
                    notifyState(connectionListener, current, CONNECTING);
                    if (connectTimeout) {
                        final BluetoothSocket attempt = current;
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Closing the socket makes the blocked connect throw IOException,
                                // which ends as a connection failure.
                                close(attempt);
                            }
                        }, CONNECT_TIMEOUT);
                    }
                    current.connect();
                    // Cancelled right after connecting, so the timeout can't close a working
                    // connection.
                    timer.cancel();
                    connected = true;
                    notifyState(connectionListener, current, CONNECTED);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream()));
                    String line;
                    // readLine returns null at end of stream, which ends the loop as a closed
                    // socket does.
                    while ((line = reader.readLine()) != null) {
                        final String received = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiveListener.onReceived(received);
                            }
                        });
                    }
                } catch (IOException e) {
                    // A closed socket ends the reading loop with an exception too.
                }
                timer.cancel();
                // A connected attempt always ends in DISCONNECTED, never in a failure.
                if (connected) {
                    notifyState(connectionListener, current, DISCONNECTED);
                } else {
                    // current is null when creating the socket threw; close ignores null.
                    close(current);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnectionFailed(CONNECTION_FAILED);
                        }
                    });
                }
            }
        }).start();
    }

    private void notifyState(final BluetoothListener.onConnectionListener listener, final BluetoothSocket socket, final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(socket, state);
            }
        });
    }

    public void disconnect() {
        close(socket);
    }

    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
