/*
 * Plays a game against a server over UDP, standing in for a real game client. run sends a key
 * packet tagged with a client frame number, waits for a status datagram, turns it into a
 * GameStatus, and may shift that status for latency using the commands stored per frame. It then
 * hands the status to every listener and sends the bot's next commands. Because the bot is also
 * the first listener, it sees each status before compute is called. run keeps looping until the
 * server reports game over; close the socket afterwards.
 */
package de.velsavan.asteroids.client;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.game.state.GameStatus;
import de.velsavan.asteroids.game.state.InvalidVectorRamException;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The <code>MameClient</code> class provides functions to emulate a real mame asteroids client process.
 */
public class MameClient implements Closeable {

  private static final Logger LOGGER = Logger.getLogger(MameClient.class);

  /**
   * With this value, a status is shifted by the latency measured for each frame; a positive value
   * gives a fixed shift of that many frames, and any other value turns correction off.
   */
  public static final int DYNAMIC_LATENCY_CORRECTION = -1;

  /**
   * Only datagrams of exactly this length are read as game status; datagrams of any other length
   * are treated as text messages.
   */
  private static final int RECEIVE_DATA_SIZE = 1026;
  private static final int MAX_SEND_DATA_SIZE = 40;
  /**
   * The name is zero-padded to this length; a longer name makes the arraycopy in sendPlayerName
   * throw.
   */
  private static final int PLAYER_NAME_LENGTH = 32;

  private static final byte[] KEY_PACKET_SIGNATURE = { 'c', 't', 'm', 'a', 'm', 'e' };
  private static final byte[] NAME_PACKET_SIGNATURE = { 'c', 't', 'n', 'a', 'm', 'e' };
  private static final String GAME_OVER_MESSAGE = "game over\r\n";
  private static final String SERVER_BUSY_MESSAGE = "busy";

  private final int m_latencyCorrection;

  private final DatagramSocket m_socket;
  private final InetSocketAddress m_serverAddress;
  private final DatagramPacket m_sendDatagram;
  private final DatagramPacket m_receiveDatagram;
  private final IAsteroidsBot m_bot;

  private final List<IGameStatusListener> m_gameStatusListenerList;

  /**
   * The bot goes in as the first listener. Connecting the socket makes send go to the server by
   * default and makes receive take datagrams only from that address.
   */
  public MameClient(InetSocketAddress serverAddress, IAsteroidsBot bot, final int latencyCorrection) throws IOException {
    m_latencyCorrection = latencyCorrection;
    m_gameStatusListenerList = new ArrayList<IGameStatusListener>();
    m_bot = bot;
    addGameStatusListener(bot);
    m_receiveDatagram = new DatagramPacket(new byte[RECEIVE_DATA_SIZE], RECEIVE_DATA_SIZE);
    m_sendDatagram = new DatagramPacket(new byte[MAX_SEND_DATA_SIZE], MAX_SEND_DATA_SIZE);
    m_socket = new DatagramSocket();
    m_serverAddress = serverAddress;
    m_socket.connect(m_serverAddress);
  }

  public final void run() throws IOException, ServerBusyException {
    GameStatus previousStatus = null;
    // Keyed by client frame. A byte has only 256 values, so after the counter wraps, the new
    // commands replace the entry stored 256 frames earlier.
    Map<Byte, Commands> commandsMap = new HashMap<Byte, Commands>(342);
    byte clientFrame = 0;
    // An empty command set goes out at frame 0, and the loop begins only after the first status
    // has been received; the player name is sent between these two steps.
    sendCommands(new Commands(), clientFrame, commandsMap);
    GameStatus currentStatus = getGameStatus(previousStatus, commandsMap);
    sendPlayerName("Sitting Duck");
    // getGameStatus returns null only when the game over message arrives, so that message is what
    // ends the loop.
    while (currentStatus != null) {
      GameStatus correctedStatus = currentStatus;
      if (previousStatus != null) {
        final byte previousFrame = previousStatus.getServerFrame();
        // For example, 10 then 13 means 2 frames were lost. The byte subtraction keeps this right
        // across the wrap: 127 then -127 also means 1. Only positive results are logged.
        final int frameLoss = (byte) (currentStatus.getServerFrame() - previousFrame - 1);
        if (frameLoss > 0 && LOGGER.isDebugEnabled()) {
          StringBuilder sb = new StringBuilder();
          sb.append("Frame loss detected: ");
          sb.append(frameLoss);
          sb.append((frameLoss == 1) ? " frame" : " frames");
          sb.append(" lost");
          LOGGER.debug(sb.toString());
        }
        // How many frames the client is ahead of the ping in the status. For example, clientFrame
        // 20 and ping 17 give 3. The byte subtraction keeps this right across the wrap: clientFrame
        // -127 and ping 127 give 2.
        final int frameLatency = (byte) (clientFrame - currentStatus.getPing());
        if (frameLatency > 0) {
          if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Latency detected: ");
            sb.append(frameLatency);
            sb.append((frameLatency == 1) ? " frame" : " frames");
            LOGGER.debug(sb.toString());
          }
          if (m_latencyCorrection == DYNAMIC_LATENCY_CORRECTION) {
            correctedStatus = new GameStatus(currentStatus, commandsMap, clientFrame, frameLatency);
          }
        }
      }
      // A fixed correction is applied to every status, the first one too, even when no latency has
      // been measured.
      if (m_latencyCorrection > 0) {
        correctedStatus = new GameStatus(currentStatus, commandsMap, clientFrame, m_latencyCorrection);
      }
      fireGameStatusListeners(correctedStatus);
      // Advanced before sending, so each packet carries a new frame number; after 127 the byte
      // wraps to -128.
      clientFrame++;
      // compute runs only after the listeners have seen correctedStatus, so the bot answers the
      // newest status.
      sendCommands(m_bot.compute(), clientFrame, commandsMap);
      previousStatus = currentStatus;
      // The raw status, not the corrected one, becomes the previous status for the next parse.
      currentStatus = getGameStatus(currentStatus, commandsMap);
    }
  }

  /**
   * Closes the socket. Call it once run has returned or thrown.
   */
  @Override
  public final void close() {
    m_socket.close();
  }

  public final void addGameStatusListener(IGameStatusListener gameStatusListener) {
    // A listener that is already registered is not added again, so it is never called twice for
    // one status.
    if (!m_gameStatusListenerList.contains(gameStatusListener)) {
      m_gameStatusListenerList.add(gameStatusListener);
    }
  }

  public final void removeGameStatusListener(IGameStatusListener gameStatusListener) {
    m_gameStatusListenerList.remove(gameStatusListener);
  }

  private void fireGameStatusListeners(GameStatus gameStatus) {
    // Every listener receives the same event object, in the order the listeners were added.
    GameStatusEvent evt = new GameStatusEvent(this, gameStatus);
    for (IGameStatusListener gameStatusListener : m_gameStatusListenerList) {
      gameStatusListener.gameStatusUpdated(evt);
    }
  }

  /**
   * Blocks until it can return a parsed status, or null on game over. A status datagram that fails
   * with InvalidVectorRamException is logged and skipped, other text is ignored, and a busy reply
   * ends the call with ServerBusyException.
   */
  private GameStatus getGameStatus(GameStatus previousGameStatus, Map<Byte, Commands> commandsMap) throws IOException, ServerBusyException {
    GameStatus currentGameStatus = null;
    boolean gameOver = false;
    do {
      m_socket.receive(m_receiveDatagram);
      if (m_receiveDatagram.getLength() == RECEIVE_DATA_SIZE) {
        ByteBuffer buffer = ByteBuffer.wrap(m_receiveDatagram.getData());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        try {
          currentGameStatus = new GameStatus(buffer, previousGameStatus, commandsMap);
        }
        catch (InvalidVectorRamException e) {
          LOGGER.debug(e.getMessage());
        }
      }
      else {
        // The whole buffer is decoded with the default charset, so only the start of the text is
        // checked.
        final String response = new String(m_receiveDatagram.getData());
        if (response.startsWith(GAME_OVER_MESSAGE)) {
          gameOver = true;
        }
        else if (response.startsWith(SERVER_BUSY_MESSAGE)) {
          // The first line of the busy reply becomes the exception message.
          String[] tokens = response.split("\r\n");
          throw new ServerBusyException(tokens[0]);
        }
      }
    } while (currentGameStatus == null && !gameOver);
    return currentGameStatus;
  }

  private void sendCommands(Commands commands, byte clientFrame, Map<Byte, Commands> commandsMap) throws IOException {
    // The commands are stored before sending, so a later status for this frame can find them.
    commandsMap.put(clientFrame, commands);
    // 8 bytes: the 6-byte signature, then the key byte, then the frame byte.
    byte[] data = new byte[KEY_PACKET_SIGNATURE.length + 2];
    System.arraycopy(KEY_PACKET_SIGNATURE, 0, data, 0, KEY_PACKET_SIGNATURE.length);
    data[KEY_PACKET_SIGNATURE.length] = commands.getCommands();
    data[KEY_PACKET_SIGNATURE.length + 1] = clientFrame;
    m_sendDatagram.setData(data);
    m_socket.send(m_sendDatagram);
  }

  private void sendPlayerName(String playerName) throws IOException {
    // 38 bytes: the signature, then the name, zero-filled to 32 bytes.
    byte[] data = new byte[NAME_PACKET_SIGNATURE.length + PLAYER_NAME_LENGTH];
    System.arraycopy(NAME_PACKET_SIGNATURE, 0, data, 0, NAME_PACKET_SIGNATURE.length);
    System.arraycopy(playerName.getBytes(), 0, data, NAME_PACKET_SIGNATURE.length, playerName.length());
    m_sendDatagram.setData(data);
    m_socket.send(m_sendDatagram);
  }
}
