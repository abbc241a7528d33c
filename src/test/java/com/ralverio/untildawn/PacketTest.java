/*
 * Builds little-endian frames by hand (length, id, body) and passes them to the companion game's
 * packet classes, to check which lengths, ids and user counts each class accepts.
 */
package com.ralverio.untildawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The game packets' framing rules, which the game events rest on.
 */
public class PacketTest {

	/**
	 * The length is given separately from the body, so a test can build a header that disagrees
	 * with the body's size. The buffer always ends after the body.
	 */
	private static ByteBuffer packet(int id, int length, byte[] body) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(length).putInt(id).put(body);
		return ByteBuffer.wrap(buffer.array(), 0, 8 + body.length);
	}

	@Test
	public void phoneCallIsOneCharacterAndStateTextsTakeTheRest() throws PacketException {
		// 9 is the 8-byte header plus one byte, and it is accepted. Two characters in 10 bytes are
		// rejected, so a phone call carries exactly one.
		assertEquals("B", new PacketSCPhoneCall(packet(4, 9, "B".getBytes(StandardCharsets.UTF_8))).getStateString());
		assertThrows(PacketException.class, () -> new PacketSCPhoneCall(packet(4, 10, "BC".getBytes(StandardCharsets.UTF_8))));
		// A 12-byte length over a 13-byte frame is rejected. So is id 6 with a correct length, so
		// PacketSCGameState also checks the id. "chapter 3" in 17 bytes and "Sam" in 11 are
		// accepted.
		assertThrows(PacketException.class, () -> new PacketSCGameState(packet(5, 12, "state".getBytes(StandardCharsets.UTF_8))));
		assertThrows(PacketException.class, () -> new PacketSCGameState(packet(6, 13, "state".getBytes(StandardCharsets.UTF_8))));
		assertEquals("chapter 3", new PacketSCGameState(packet(5, 17, "chapter 3".getBytes(StandardCharsets.UTF_8))).getStateString());
		assertEquals("Sam", new PacketSCChapterEndEvents(packet(7, 11, "Sam".getBytes(StandardCharsets.UTF_8))).getStateString());
	}

	@Test
	public void userInfoHoldsUpToFourUsersOf44Bytes() throws PacketException {
		// The body is a count of 1 and one 44-byte user: a 16-byte name, then seven ints. The
		// first int 0x23 is split into play status 3 from its low four bits and position 2 from
		// the bits above. Score 120 is the next int, and the miss count 2 is the last.
		ByteBuffer body = ByteBuffer.allocate(4 + 44).order(ByteOrder.LITTLE_ENDIAN).putInt(1);
		body.put("Ann".getBytes(StandardCharsets.UTF_8)).position(4 + 16);
		body.putInt(0x23).putInt(120).putInt(10).putInt(5).putInt(7).putInt(5).putInt(2);
		GameUserInfo user = new PacketSCUpdateUserInfo(packet(3, 56, body.array())).getUserInfo().get(0);
		assertEquals(1, user.getUserId());
		assertEquals(3, user.getPlayStatus());
		assertEquals(2, user.getPosisionStatus());
		assertEquals(120, user.getScore());
		assertEquals(2, user.getMissCount());

		// Five users with a matching length of 232 are still rejected, so a packet holds at most
		// four users. A length of 55, one byte short of 56, is rejected as well.
		ByteBuffer five = ByteBuffer.allocate(4 + 5 * 44).order(ByteOrder.LITTLE_ENDIAN).putInt(5);
		assertThrows(PacketException.class, () -> new PacketSCUpdateUserInfo(packet(3, 232, five.array())));
		assertThrows(PacketException.class, () -> new PacketSCUpdateUserInfo(packet(3, 55, body.array())));
	}
}
