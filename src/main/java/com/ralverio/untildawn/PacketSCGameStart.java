/*
 * Validates a received game-start packet that has no body. After the base-class check, the buffer
 * must be exactly 8 bytes long and carry the game-start ID; otherwise a PacketException is thrown
 * and no instance is created.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * [DESC]
 * ゲームスタートのパケットクラスです。
 *
 */
public class PacketSCGameStart extends Packet {
    // パケットの合計サイズ
    public static final int SIZE_PACKET = 8;

    /**
     * [OVERVIEW]
     * バイトバッファからインスタンスを生成します。
     *
     * @param  byteBuffer バイトバッファ
     * @throws PacketException パケットバッファの読み込み失敗
     */
    public PacketSCGameStart(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        if (byteBuffer.limit() != SIZE_PACKET) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        if (getID() != ID_SC_GAME_START) {
            throw new PacketException("ID is wrong");
        }
    }

}
