/*
 * Parses a 9-byte phone-call packet. After the base-class, size and ID checks, the constructor
 * decodes the buffer as UTF-8 and keeps the text after the 8-byte header, which getStateString
 * returns.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * [DESCRIPTION]
 * 電話着信イベントのパケットクラスです。
 */
public class PacketSCPhoneCall extends Packet {
    protected static final int DATA_OFFSET = 8;

    // パケットの合計サイズ
    public static final int SIZE_PACKET = 9;

    protected String mStateString;

    /**
     * [OVERVIEW]
     * バイトバッファからインスタンスを生成します。
     *
     * @param  byteBuffer バイトバッファ
     * @throws PacketException パケットバッファの読み込み失敗
     */
    public PacketSCPhoneCall(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        if (byteBuffer.limit() != SIZE_PACKET) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        if (getID() != ID_SC_STARTPHONECALL) {
            throw new PacketException("ID is wrong");
        }
        try {
            // The whole backing array is decoded first and then cut by character index from 8 up
            // to the limit of 9. With single-byte characters, the result is the one character at
            // byte 8.
            mStateString = new String(byteBuffer.array(), "UTF-8")
                    .substring(DATA_OFFSET, byteBuffer.limit());
        } catch (Exception e) {
            // Any exception, including a substring index past the decoded length, is only printed,
            // and mStateString stays null.
            e.printStackTrace();
        }
    }

    /**
     * [OVERVIEW]
     * 電話着信データを取得します。
     *
     * @return 電話着信データ
     */
    public String getStateString() {
        return mStateString;
    }

}
