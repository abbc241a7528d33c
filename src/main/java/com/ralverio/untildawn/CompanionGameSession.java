/*
 * Runs one game connection on two threads that share a socket manager, a bounded queue of received
 * packets and a stop flag. The dispatcher thread reads the socket, cuts the bytes into
 * length-prefixed packets, builds objects for known IDs and puts them on the queue. The send
 * thread sends a connect packet and any pre-queued packets, then hands each received packet to the
 * Proc in order. Outbound packets go through send() to the same Proc. setPacketQueue must come
 * before connect(), and disconnect() stops both threads before closing the socket.
 */
package com.ralverio.untildawn;

import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionGameSession {
    private static final String TAG = "CompanionGameSession";

    private GameSocketManager mGameSocketManager = null;
    /**
     * Holds at most 30 received packets; the dispatcher's put() blocks while it is full, until the
     * send thread takes one.
     */
    private LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>(30);
    private volatile Boolean mStopThreadFlg = false;
    private SendThread mSendThread = null;
    private DispacherThread mDispacherThread = null;
    private Proc mProc;
    /**
     * Sent right after the connect packet, in list order, and then cleared; a null list makes
     * size() throw in the send thread, which then reports a failed connect.
     */
    protected List<Packet> mPacketQueue;

    public CompanionGameSession(String address, Handler handler) {
        mGameSocketManager = new GameSocketManager(address);

        mProc = new ProcGame(handler);
        mProc.setStopThreadFlg(mStopThreadFlg);
        mProc.setSocketManager(mGameSocketManager);
    }
    
    public void setPacketQueue(List<Packet> packetQueue) {
        mPacketQueue = packetQueue;
    }

    /**
     * Both threads call the synchronized connect() of the socket manager, so only one attempt is
     * made and the other thread waits for its result.
     */
    public void connect() {
        mStopThreadFlg = false;
        mDispacherThread = new DispacherThread();
        mSendThread = new SendThread();
        mDispacherThread.start();
        mSendThread.start();
    }

    /**
     * Interrupts wake the send thread from take() and the dispatcher from a blocked put(). The
     * socket is closed early only if it is already not alive, and again after both threads end.
     */
    public void disconnect() {
        mStopThreadFlg = true;

        mSendThread.interrupt();
        mDispacherThread.interrupt();

        if (!mGameSocketManager.isAlive()) {
            mGameSocketManager.close();
        }

        try {
            mSendThread.join();
            mDispacherThread.join();
        } catch (InterruptedException e) {
        }

        mGameSocketManager.close();
    }

    public int getState() {
        return mProc.getState();
    }

    /**
     * The packet's own ID picks the command, so it must match the packet's type.
     */
    public void send(Packet packet) {
        Log.d(TAG, "METHOD CALL - send(" + packet.toString() + ")");
        mProc.procComand(packet.getID(), packet);
    }

    public boolean isSocketAlive() {
        return mGameSocketManager.isAlive();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private class DispacherThread extends Thread {

        @Override
        public void run() {
            // One read fills at most 4096 bytes of recv; data holds them after what the last read
            // left of a packet, and grows for a packet longer than that.
            byte recv[] = new byte[4096];
            byte data[] = new byte[4096];
            int len = 0;
            int kept = 0;
            // On failure a PacketSCConnectDone with -1 goes straight to the Proc, and the stop
            // flag ends the loop at once.
            boolean result = mGameSocketManager.connect();
            if (!result) {
                mProc.procPacket(new PacketSCConnectDone(-1));
                mStopThreadFlg = true;
            }
            while (true) {
                if (mStopThreadFlg) {
                    break;
                }
                try {
                    // -1 means end of stream, a read error or no open stream; it closes the
                    // socket, stops the session and interrupts the send thread out of take().
                    len = mGameSocketManager.read(recv);
                    System.out.println("Recv: packet any");
                    if (-1 == len) {
                        mGameSocketManager.close();
                        mStopThreadFlg = true;
                        mSendThread.interrupt();
                        break;
                    }
                    // Example: 4000 kept bytes plus 200 read grow data to 4200; it never shrinks.
                    if (kept + len > data.length) {
                        data = Arrays.copyOf(data, kept + len);
                    }
                    System.arraycopy(recv, 0, data, kept, len);
                    // Under 8 bytes in total, they stay at the front of data as kept until a later
                    // read completes a header.
                    len += kept;
                    kept = len;
                    if (len >= 8) {
                        kept = 0;
                        // a single read may hold several packets, each prefixed by its length
                        int start = 0;
                        int packetLen = 0;
                        int id = 0;
                        while (len > start) {
                            // Bytes left over at the end of a read are kept for the next read.
                            if (len - start < 8) {
                                break;
                            }
                            ByteBuffer byteBuffer = ByteBuffer.wrap(data, start, 4);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            packetLen = byteBuffer.getInt();
                            // A length under the 8-byte header ends parsing of this read and drops
                            // the rest; one running past the bytes read waits for the next read.
                            if (packetLen < 8) {
                                start = len;
                                break;
                            }
                            // Example: 12 bytes buffered with a length field of 20 break here with
                            // start 0. All 12 move to the front, and a next read of 8 bytes makes
                            // len 20, so the packet is parsed whole.
                            if (packetLen > len - start) {
                                break;
                            }
                            byte[] packet = new byte[packetLen];
                            System.arraycopy(data, start, packet, 0, packetLen);
                            byteBuffer = ByteBuffer.wrap(packet, 0, packetLen);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            id = byteBuffer.getInt(4);
                            Packet recvPacket = null;
                            // Unlisted IDs are skipped but still consumed. A constructor that
                            // throws ends this read in the outer catch, with kept already 0, so
                            // the bytes after it are dropped.
                            switch (id) {
                                case Packet.ID_SC_CONNECT_DONE:
                                    recvPacket = new PacketSCConnectDone(byteBuffer);
                                    break;
                                case Packet.ID_SC_GAME_START:
                                    recvPacket = new PacketSCGameStart(byteBuffer);
                                    break;
                                case Packet.ID_SC_GAME_END:
                                    recvPacket = new PacketSCGameEnd(byteBuffer);
                                    break;
                                case Packet.ID_SC_UPDATE_USER_INFO:
                                    recvPacket = new PacketSCUpdateUserInfo(byteBuffer);
                                    break;
                                case Packet.ID_SC_STARTPHONECALL:
                                    recvPacket = new PacketSCPhoneCall(byteBuffer);
                                    break;
                                case Packet.ID_SC_GAME_STATE:
                                    recvPacket = new PacketSCGameState(byteBuffer);
                                    break;
                                case Packet.ID_SC_PLAYERPROFILE:
                                    recvPacket = new PacketSCPlayerProfile(byteBuffer);
                                    break;
                                case Packet.ID_SC_CHAPTERENDEVENTS:
                                    recvPacket = new PacketSCChapterEndEvents(byteBuffer);
                                    break;
                                default:
                                    break;
                            }
                            if (recvPacket != null) {
                                mQueue.put(recvPacket);
                            }
                            start = start + packetLen;
                        }
                        // A packet that this read cut short moves to the front for the next read.
                        kept = len - start;
                        System.arraycopy(data, start, data, 0, kept);
                    }
                } catch (InterruptedException e) {

                } catch (Exception e) {

                }
            }
        }
    }

    private class SendThread extends Thread {

        @Override
        public void run() {
            LogUtil.d(TAG, "run start");
            try {

                // The result is not checked here; a failed attempt reaches the dispatcher as
                // false, and the dispatcher reports it.
                mGameSocketManager.connect();

                // packet connect
                mProc.procComand(Packet.ID_CS_CONNECT, new PacketCSConnect(
                        (short) 1, (short) 0));

                LogUtil.d(TAG, "Queue size: " + mPacketQueue.size());
                for (int i = 0; i < mPacketQueue.size(); i++) {
                    send(mPacketQueue.get(i));
                }
                mPacketQueue.clear();
                
                while (true) {
                    Packet packet = null;
                    if (mStopThreadFlg) {
                        break;
                    }
                    // Blocks until the dispatcher puts a packet; an interrupt ends the loop
                    // through the InterruptedException catch.
                    packet = mQueue.take(); // wait until queue has packet
                    LogUtil.d(TAG, "packet take id[" + packet.getID() + "]");
                    mProc.procPacket(packet);
                }
                // A stop seen between two packets ends the connection as an interrupted take does.
                mProc.procPacket(new PacketSCConnectDone(-1));
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "SendThread InterruptedException = " + e.getMessage());
                mProc.procPacket(new PacketSCConnectDone(-1));
            } catch (Exception e) {
                LogUtil.d(TAG, "SendThread Exception = " + e.getMessage());
                mProc.procPacket(new PacketSCConnectDone(-1));
            }
            // Reached after any of the three ConnectDone(-1) reports, so the socket is closed
            // however the thread ends.
            mGameSocketManager.close();
        }
    }
}
