package com.ralverio.console;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a game console on the local network (a device, not rebuilt here), for runs and tests
 * on this machine. Each console has its own loopback address. It answers the library's discovery,
 * holds the session that CompanionUtilSessionService opens (login with an optional passcode and
 * PIN, boot of a title with applications in the way, the remote keyboard's text), and plays a game
 * on port 12000: the sample's (--game sample) or the companion app's (--game companion). Typed
 * commands push game events; "help" lists them. It prints what it receives.
 *
 * <pre>
 * ConsoleStandIn ADDRESS NAME [--passcode 1234] [--pin 5678] [--rest] [--app ID=NAME]... [--game sample|companion]
 * </pre>
 */
public class ConsoleStandIn {
	static final int DISCOVERY_PORT = 9302;
	static final int SESSION_PORT = 9295;
	static final int GAME_PORT = 12000;

	private final String mAddress;
	private final String mName;
	private final String mGuid;
	private String mPasscode;
	private String mPin;
	private boolean mRest;
	private boolean mCompanionGame;
	/**
	 * The running applications, id and name; the first is in front.
	 */
	private final List<String[]> mApps = new ArrayList<String[]>();
	private final Set<String> mPaired = new HashSet<String>();
	private int mDialogId;
	private int mLastDialogId = 0x100;

	private DatagramSocket mDiscoverySocket;
	private ServerSocket mSessionServer;
	private ServerSocket mGameServer;
	private volatile Socket mSession;
	private final List<Socket> mGameClients = new CopyOnWriteArrayList<Socket>();
	private final TreeMap<Integer, byte[]> mPlayers = new TreeMap<Integer, byte[]>();
	private String mGameState = "";

	public ConsoleStandIn(String... args) {
		mAddress = args[0];
		mName = args[1];
		mGuid = "console-" + args[0];
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("--passcode")) {
				mPasscode = args[++i];
			} else if (args[i].equals("--pin")) {
				mPin = args[++i];
			} else if (args[i].equals("--rest")) {
				mRest = true;
			} else if (args[i].equals("--app")) {
				mApps.add(args[++i].split("=", 2));
			} else if (args[i].equals("--game")) {
				mCompanionGame = args[++i].equals("companion");
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ConsoleStandIn ADDRESS NAME [--passcode CODE] [--pin CODE] [--rest] [--app ID=NAME]... [--game sample|companion]");
			System.exit(2);
		}
		ConsoleStandIn console = new ConsoleStandIn(args);
		console.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			console.command(line.trim());
		}
		console.stop();
		System.exit(0);
	}

	public void start() throws IOException {
		InetAddress address = InetAddress.getByName(mAddress);
		mDiscoverySocket = new DatagramSocket(null);
		mDiscoverySocket.setReuseAddress(true);
		mDiscoverySocket.bind(new InetSocketAddress("0.0.0.0", DISCOVERY_PORT));
		mSessionServer = new ServerSocket(SESSION_PORT, 5, address);
		mGameServer = new ServerSocket(GAME_PORT, 5, address);
		thread("discovery", new Runnable() {
			public void run() {
				answerDiscovery();
			}
		});
		thread("session", new Runnable() {
			public void run() {
				acceptSessions();
			}
		});
		thread("game", new Runnable() {
			public void run() {
				acceptGames();
			}
		});
		print("up at " + mAddress + ", " + state());
	}

	public void stop() {
		close(mDiscoverySocket);
		close(mSessionServer);
		close(mGameServer);
		close(mSession);
		for (Socket client : mGameClients) {
			close(client);
		}
	}

	/**
	 * A typed command; see help.
	 */
	public synchronized void command(String line) {
		String[] words = line.split("\\s+", 2);
		String rest = (words.length > 1) ? words[1] : "";
		if (words[0].equals("close")) {
			close(mSession);
		} else if (words[0].equals("close-game")) {
			for (Socket client : mGameClients) {
				close(client);
			}
		} else if (words[0].equals("start")) {
			sendGame(packet(1, new byte[0]));
		} else if (words[0].equals("end")) {
			sendGame(packet(2, new byte[0]));
		} else if (words[0].equals("player")) {
			setPlayer(rest.split("\\s+"));
		} else if (words[0].equals("call")) {
			sendGame(packet(4, rest.substring(0, 1).getBytes(StandardCharsets.UTF_8)));
		} else if (words[0].equals("state")) {
			mGameState = rest;
			sendGame(packet(5, rest.getBytes(StandardCharsets.UTF_8)));
		} else if (words[0].equals("profile")) {
			sendGame(packet(6, rest.getBytes(StandardCharsets.UTF_8)));
		} else if (words[0].equals("chapter")) {
			sendGame(packet(7, rest.getBytes(StandardCharsets.UTF_8)));
		} else if (words[0].length() > 0) {
			print("commands: close (the session) | close-game | quit; sample game: start | end"
					+ " | player SLOT NAME PLAY POSITION SCORE TOTAL REMAIN SHOTS HITS MISSES;"
					+ " companion game: call ID | state TEXT | profile TEXT | chapter TEXT");
		}
	}

	private synchronized String state() {
		StringBuilder apps = new StringBuilder();
		for (String[] app : mApps) {
			apps.append(apps.length() == 0 ? "" : ", ").append(app[0]).append(" ").append(app[1]);
		}
		return (mRest ? "rest mode" : "running") + ", applications [" + apps + "]";
	}

	///////////////////////////////////////////////////////
	// Discovery
	///////////////////////////////////////////////////////
	private void answerDiscovery() {
		try (DatagramSocket reply = new DatagramSocket(new InetSocketAddress(mAddress, 0))) {
			while (true) {
				DatagramPacket request = new DatagramPacket(new byte[256], 256);
				mDiscoverySocket.receive(request);
				if (!new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8).equals("SEARCH")) {
					continue;
				}
				String answer;
				synchronized (this) {
					String[] app = mApps.isEmpty() ? new String[] { "", "" } : mApps.get(0);
					answer = "CONSOLE\n" + mName + "\n" + mGuid + "\n" + (mRest ? 2 : 1) + "\n" + SESSION_PORT + "\n" + app[0] + "\n" + app[1];
				}
				byte[] data = answer.getBytes(StandardCharsets.UTF_8);
				reply.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	///////////////////////////////////////////////////////
	// Console session
	///////////////////////////////////////////////////////
	private void acceptSessions() {
		try {
			while (true) {
				Socket socket = mSessionServer.accept();
				mSession = socket;
				print("session opened");
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[][] packet = read(in);
						answerSession(socket, ByteBuffer.wrap(packet[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(4), packet[1]);
					}
				} catch (IOException e) {
					close(socket);
					print("session closed");
				}
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private synchronized void answerSession(Socket socket, int id, byte[] body) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		if (id == 1) { // login: online ID, application info (6 lines), PIN, passcode
			String[] f = new String(body, StandardCharsets.UTF_8).split("\n", -1);
			print("login from " + f[0] + " with " + f[2] + " " + f[3] + " on " + f[5] + ", pin[" + f[7] + "] passcode[" + f[8] + "]");
			int result = 0;
			if (mPin != null && !mPaired.contains(f[0])) {
				result = f[7].isEmpty() ? 20 : (f[7].equals(mPin) ? 0 : 6);
			}
			if (result == 0 && mPasscode != null && !f[8].equals(mPasscode)) {
				result = f[8].isEmpty() ? 22 : 24;
			}
			if (result == 0) {
				mPaired.add(f[0]);
				mRest = false;
			}
			String running = mApps.isEmpty() ? "" : mApps.get(0)[0];
			write(socket, packet(2, concat(ints(result), running)));
			print("login result " + result + ", " + state());
		} else if (id == 3) { // boot: dialog id, boot type, title ids
			int dialogId = buffer.getInt();
			List<String> titles = Arrays.asList(new String(body, 8, body.length - 8, StandardCharsets.UTF_8).split("\n"));
			print("boot request " + titles + " dialog " + dialogId);
			String[] app = null;
			for (String[] running : mApps) {
				if (app == null && titles.contains(running[0])) {
					app = running;
				}
			}
			if (app == null && !mApps.isEmpty() && (dialogId == 0 || dialogId != mDialogId)) {
				mDialogId = ++mLastDialogId;
				String names = mApps.get(0)[1] + "\n" + (mApps.size() > 1 ? mApps.get(1)[1] : "");
				write(socket, packet(4, concat(ints(31, 1, mDialogId), "\n\n" + names)));
				print("boot result 31: in the way: " + names.trim().replace("\n", ", ") + " (dialog " + mDialogId + ")");
				return;
			}
			if (app == null) {
				mApps.clear();
				app = new String[] { titles.get(0), titles.get(0) };
			}
			mApps.remove(app);
			mApps.add(0, app);
			mDialogId = 0;
			write(socket, packet(4, concat(ints(0, 0, 0), app[0] + "\n" + app[1] + "\n\n")));
			print("boot result 0: " + state());
		} else if (id == 5) {
			int dialogId = buffer.getInt();
			if (dialogId == mDialogId) {
				mDialogId = 0;
			}
			print("boot dialog " + dialogId + " withdrawn, " + state());
		} else if (id == 6) {
			print("keyboard text: " + new String(body, StandardCharsets.UTF_8));
		} else {
			print("session packet " + id);
		}
	}

	///////////////////////////////////////////////////////
	// Game on port 12000
	///////////////////////////////////////////////////////
	private void acceptGames() {
		try {
			while (true) {
				final Socket client = mGameServer.accept();
				thread("game client", new Runnable() {
					public void run() {
						serveGame(client);
					}
				});
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serveGame(Socket client) {
		mGameClients.add(client);
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[][] packet = read(in);
				int id = ByteBuffer.wrap(packet[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
				ByteBuffer body = ByteBuffer.wrap(packet[1]).order(ByteOrder.LITTLE_ENDIAN);
				if (id == 0) {
					print("game connect, version " + body.getShort(2) + "." + body.getShort(0));
					write(client, packet(0, ints(0, 0x00010000)));
				} else if (id == 1) {
					print("game disconnect");
				} else if (id == 2 && !mCompanionGame) {
					print(String.format("game customize: background %08X shape %d size %d object %08X (RGBA)",
							body.getInt(0), body.getInt(4), body.getInt(8), body.getInt(12)));
				} else if (id == 3 && !mCompanionGame) {
					print("game info request");
					write(client, packet(4, ints(playerCount())));
				} else if (id == 3) {
					print("game state request");
					write(client, packet(5, gameState().getBytes(StandardCharsets.UTF_8)));
				} else if (id == 4 && mCompanionGame) {
					print("game data schema: " + new String(packet[1], StandardCharsets.UTF_8));
				} else {
					print("game packet " + id);
				}
			}
		} catch (IOException e) {
			print("game connection closed");
		}
		mGameClients.remove(client);
		close(client);
	}

	private synchronized String gameState() {
		return mGameState;
	}

	private synchronized int playerCount() {
		return mPlayers.size();
	}

	/**
	 * SLOT NAME PLAY POSITION SCORE TOTAL REMAIN SHOTS HITS MISSES; sends every player as user info.
	 */
	private void setPlayer(String[] f) {
		ByteBuffer player = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		byte[] name = f[1].getBytes(StandardCharsets.UTF_8);
		player.put(name, 0, Math.min(16, name.length)).position(16);
		player.putInt(Integer.parseInt(f[2]) | (Integer.parseInt(f[3]) << 4));
		for (int i = 4; i < 10; i++) {
			player.putInt(Integer.parseInt(f[i]));
		}
		mPlayers.put(Integer.parseInt(f[0]), player.array());
		ByteBuffer body = ByteBuffer.allocate(4 + 44 * mPlayers.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(mPlayers.size());
		for (byte[] p : mPlayers.values()) {
			body.put(p);
		}
		sendGame(packet(3, body.array()));
	}

	private void sendGame(byte[] packet) {
		for (Socket client : mGameClients) {
			try {
				write(client, packet);
			} catch (IOException e) {
				close(client);
			}
		}
	}

	///////////////////////////////////////////////////////
	// Packets: a 4-byte little-endian length of the whole packet, a 4-byte id, the body
	///////////////////////////////////////////////////////
	private static byte[][] read(DataInputStream in) throws IOException {
		byte[] header = new byte[8];
		in.readFully(header);
		byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(0) - 8];
		in.readFully(body);
		return new byte[][] { header, body };
	}

	private static byte[] packet(int id, byte[] body) {
		return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + body.length).putInt(id).put(body).array();
	}

	private static byte[] ints(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	private static byte[] concat(byte[] head, String text) {
		byte[] tail = text.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(head.length + tail.length).put(head).put(tail).array();
	}

	private static void write(Socket socket, byte[] packet) throws IOException {
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write(packet);
			out.flush();
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private void thread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, mName + " " + name);
		thread.setDaemon(true);
		thread.start();
	}

	private void print(String text) {
		System.out.println("[" + mName + "] " + text);
	}
}
