/*
 * Holds one TCP socket to port 12000 at the given address, with its streams, shared by the
 * session's two threads. connect() tries once per instance and retries for up to 30 seconds. read
 * and write pass through to the streams and do nothing useful while no stream is open. close()
 * closes the socket but keeps the reference.
 */
package com.ralverio.untildawn;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GameSocketManager {

    /**
     * In seconds, used both as each attempt's connect timeout and as the total retry window of
     * 30000 ms.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 30; //unit is 1000 millisecond
    private static final String TAG = "CompanionGameSocketManager";
    private static final int SOCKET_SERVER_PORT = 12000;

    private String mAddress;
    private int mPort;
    private Socket mSocket = null;
    /**
     * After the first connect() call, later calls make no attempt and report only whether a socket
     * is held.
     */
    private boolean isConnectCalled = false;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    GameSocketManager(String address) {
        mAddress = address;
        mPort = SOCKET_SERVER_PORT;
        isConnectCalled = false;
    }

    boolean connect() {
        synchronized (this) {
            if (!isConnectCalled) {
                isConnectCalled = true;
                InetSocketAddress endPoint = new InetSocketAddress(mAddress, mPort);
                long sTime = System.currentTimeMillis();
                // retry until the connect timeout has elapsed
                while (true) {
                    try {
                        mSocket = new Socket();
                        mSocket.connect(endPoint, 1000 * SOCKET_CONNECT_TIMEOUT);
                        mInputStream = mSocket.getInputStream();
                        mOutputStream = mSocket.getOutputStream();
                        return true;
                    } catch (IOException e) {
                        // Retries every 1 ms while under 30 s have passed since the first attempt;
                        // an interrupt during the sleep prints the trace and gives up.
                        if (System.currentTimeMillis() - sTime < 1000 * SOCKET_CONNECT_TIMEOUT) {
                            try {
                                Thread.sleep(1);
                                continue;
                            } catch (InterruptedException ee) {
                                ee.printStackTrace();
                            }
                        }
                        break;
                    }
                }
                // After a failure this is the last attempt's socket; it is closed and cleared, so
                // later connect() calls return false.
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mSocket = null;
                }
                return false;
            } else {
                if (mSocket != null) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Returns the count read, or -1 at end of stream, on IOException, or when no stream was
     * opened.
     */
    public int read(byte[] byteData) {
        int result = -1;
        if (mInputStream != null) {
            try {
                result = mInputStream.read(byteData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void write(byte[] byteData) {
        Log.d(TAG, "METHOD CALL - write(" + byteData.toString() + ")");
        if (mOutputStream != null) {
            try {
                mOutputStream.write(byteData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAlive() {
        // After close() the socket stays set, but isClosed() makes this false.
        if (mSocket == null || mSocket.isClosed() || !mSocket.isConnected()) {
            return false;
        }
        return true;
    }

    void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
