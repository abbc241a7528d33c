/*
 * Wraps the 16-byte little-endian connect response. One constructor validates a received buffer,
 * and the other builds a response from a result code. The getters read each field at a fixed
 * absolute offset, so the buffer position never affects them. The building constructor writes the
 * size at offset 0, the ID at 4, the result at 8 and the version at 12.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * [DESC]
 * 接続レスポンスパケットのクラスです。
 */
public class PacketSCConnectDone extends Packet {
    // パケットの合計サイズ
    public static final int SIZE_PACKET = 16;

    // 接続レスポンスのバージョン部OFFSET
    public static final int POSITION_VERSION = 12;
    // 接続レスポンスのメジャーバージョン部OFFSET
    public static final int POSITION_MAJOR_VERSION = 12;
    // 接続レスポンスのマイナーバージョン部OFFSET
    public static final int POSITION_MINOR_VERSION = 14;

    // 接続結果値のOFFSET
    public static final int POSITION_RESULT = 8;

    /**
     * [OVERVIEW]
     * バイトバッファからインスタンスを生成します。
     *
     * @param  byteBuffer バイトバッファ
     * @throws PacketException パケットバッファの読み込み失敗
     */
    public PacketSCConnectDone(final ByteBuffer byteBuffer) throws PacketException {
        // The byte order is set before anything is read, so every later multi-byte read, including
        // the base-class check, uses little-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        // The size is checked before the ID, so a buffer of the wrong length is rejected with the
        // size message even when its ID is correct.
        if (byteBuffer.limit() != SIZE_PACKET) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        if (getID() != ID_SC_CONNECT_DONE) {
            throw new PacketException("ID is wrong");
        }
    }

    /**
     * [OVERVIEW]
     * 接続結果からインスタンスを生成します。
     *
     * @param  result   接続結果の値
     */
    public PacketSCConnectDone(final int result) {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
        // These relative puts leave the position at 16. No flip is needed, because the getters use
        // absolute offsets.
        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_SC_CONNECT_DONE);
        mByteBufer.putInt(result);
        // This is stored as one little-endian int, so getVersion returns 65536, getMajorVersion
        // reads bytes 12–13 as 0 and getMinorVersion reads bytes 14–15 as 1.
        mByteBufer.putInt(65536);
    }

    /**
     * [OVERVIEW]
     * 接続結果を取得します。
     *
     * @return 接続結果
     */
    int getResult() {
        return mByteBufer.getInt(POSITION_RESULT);
    }

    /**
     * [OVERVIEW]
     * 接続先バージョンを取得します。
     *
     * @return バージョン
     */
    int getVersion() {
        return mByteBufer.getInt(POSITION_VERSION);
    }

    /**
     * [OVERVIEW]
     * 接続先バージョンのメジャー部を取得します。
     *
     * @return メジャーバージョン
     */
    short getMajorVersion() {
        // The major and minor parts overlap the int that getVersion reads; in little-endian order
        // the major part is its low 16 bits.
        return mByteBufer.getShort(POSITION_MAJOR_VERSION);
    }

    /**
     * [OVERVIEW]
     * 接続先バージョンのマイナー部を取得します。
     *
     * @return マイナーバージョン
     */
    short getMinorVersion() {
        return mByteBufer.getShort(POSITION_MINOR_VERSION);
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("result[" + getResult() + "],");
        strBuf.append("version[" + getVersion() + "]");
        return strBuf.toString();
    }

}
