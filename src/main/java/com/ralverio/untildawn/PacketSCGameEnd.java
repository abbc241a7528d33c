/*
 * Validates a received game-end packet that has no body. The buffer is switched to little-endian
 * and checked by the base class, then rejected unless its limit is exactly 8 bytes and it carries
 * the game-end ID.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * [DESC]
 * ゲームエンドのパケットクラスです。
 */
public class PacketSCGameEnd extends Packet {
    // パケットの合計サイズ
    public static final int SIZE_PACKET = 8;

    /**
     * [OVERVIEW]
     * パケットバッファからインスタンスを生成します。
     *
     * @param  byteBuffer バイトバッファ
     * @throws PacketException パケットバッファの読み込み失敗
     */
    public PacketSCGameEnd(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        if (byteBuffer.limit() != SIZE_PACKET) {
            throw new PacketException("illegal packet size[" + byteBuffer.limit() + "]");
        }
        if (getID() != ID_SC_GAME_END) {
            throw new PacketException("ID is wrong");
        }
    }


}
