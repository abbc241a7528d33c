/*
 * Game-state request made of the 8-byte header only: length 8 and ID 3, little-endian.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSRequestGameState extends Packet{
    public static final int SIZE_PACKET = Integer.SIZE / Byte.SIZE //Packet Lenth
            + Integer.SIZE / Byte.SIZE; //Packet ID
    
    public PacketCSRequestGameState() {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
        
        mByteBufer.putInt(SIZE_PACKET);
        mByteBufer.putInt(ID_CS_REQUEST_GAME_STATE);
    }    
}
