/*
 * Tests the UDP client end to end against a peer socket on the loopback interface that a
 * background thread drives. The thread records every packet the client sends and answers each key
 * packet with a built vector RAM frame or, after the given number of frames, with a closing text.
 * Meanwhile run() hands each decoded status to a recording bot. Each test then checks the packets,
 * the statuses or the exception run() threw.
 */
package de.velsavan.asteroids.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.state.GameStatus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MameClientTest {

  private static final String GAME_OVER = "game over\r\n";

  private DatagramSocket m_peer;
  /**
   * Packets in the order the peer got them, name packets included; the peer thread writes them and
   * the test reads them once play() has joined it.
   */
  private final List<byte[]> m_received = new ArrayList<byte[]>();
  private final RecordingBot m_bot = new RecordingBot();

  /** Records every status and presses left, with fire on its first frame only. */
  private static class RecordingBot implements IAsteroidsBot {
    private final List<GameStatus> m_statuses = new ArrayList<GameStatus>();

    public void gameStatusUpdated(GameStatusEvent event) {
      m_statuses.add(event.getGameStatus());
    }

    public Commands compute() {
      Commands commands = new Commands();
      commands.pressLeft(true);
      // Fire is on only while one status has been seen, so the first key byte differs from the
      // second by the fire bit: 0x12, then 0x10.
      commands.pressFire(m_statuses.size() == 1);
      return commands;
    }
  }

  @Before
  public void openPeer() throws Exception {
    m_peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // A receive that waits 5 seconds for a packet throws, which ends the peer thread instead of
    // leaving it blocked.
    m_peer.setSoTimeout(5000);
  }

  @After
  public void closePeer() {
    m_peer.close();
  }

  /**
   * Runs a client against a peer that answers each key packet with a frame (an asteroid moving 2
   * units a frame) whose ping lags the packet's frame by pingLag, and after the given number of
   * frames with the last message.
   */
  private void play(final int frames, final int pingLag, final String last, int latencyCorrection)
      throws Exception {
    Thread peer = new Thread(() -> {
      try {
        // frame counts only key packets, so with frames = 2 the peer answers three of them: frames
        // 0 and 1, then the last message.
        for (int frame = 0; frame <= frames;) {
          DatagramPacket packet = new DatagramPacket(new byte[64], 64);
          m_peer.receive(packet);
          byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
          m_received.add(data);
          // The third byte tells "ctmame" key packets from "ctname" name packets, which are
          // recorded but get no answer.
          if (data[2] == 'm') {
            // data[7] is the key packet's frame byte, so the ping trails the client by pingLag
            // frames; the asteroid's x goes 100, 102, 104.
            byte[] reply = frame < frames ? new VectorRam(frame).ping(data[7] - pingLag)
                .object(100 + 2 * frame, 200, 0, VectorRam.SUB_ASTEROID_TYPE2).bytes()
                : last.getBytes(StandardCharsets.US_ASCII);
            m_peer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            frame++;
          }
        }
      } catch (Exception e) {
        // the client's run() then blocks and the test times out
      }
    });
    peer.start();
    try {
      new MameClient(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_peer.getLocalPort()), m_bot,
          latencyCorrection).run();
    } finally {
      peer.join(5000);
    }
  }

  private static byte[] keyPacket(int keys, int frame) {
    return new byte[] { 'c', 't', 'm', 'a', 'm', 'e', (byte) keys, (byte) frame };
  }

  @Test(timeout = 10000)
  public void playsUntilGameOver() throws Exception {
    play(2, 0, GAME_OVER, 0);

    assertEquals(2, m_bot.m_statuses.size());
    // Three key packets plus the name packet, which comes second.
    assertEquals(4, m_received.size());
    assertArrayEquals(keyPacket(0, 0), m_received.get(0));
    byte[] name = Arrays.copyOf("ctnameSitting Duck".getBytes(StandardCharsets.US_ASCII), 38);
    assertArrayEquals(name, m_received.get(1));
    assertArrayEquals(keyPacket(0x12, 1), m_received.get(2));
    assertArrayEquals(keyPacket(0x10, 2), m_received.get(3));
  }

  @Test(timeout = 10000)
  public void busyServerThrows() throws Exception {
    try {
      // frames = 0 makes the first answer the two-line busy text; only its first line becomes the
      // message.
      play(0, 0, "busy\r\ntry later\r\n", 0);
      fail("no ServerBusyException");
    } catch (ServerBusyException e) {
      assertEquals("busy", e.getMessage());
    }
  }

  @Test(timeout = 10000)
  public void fixedLatencyCorrectionProjectsTheStatus() throws Exception {
    play(2, 0, GAME_OVER, 2);

    GameStatus second = m_bot.m_statuses.get(1);
    assertEquals(2, second.getLatencyCorrection());
    // The second status decodes frame 1, and a correction of 2 gives 1 + 2 = 3.
    assertEquals(3, second.getServerFrame());
    // Tracked at 16 sub-pixels a frame from x = 102 * 8, then projected 2 frames.
    assertEquals(new Point(848, 1600), second.getAsteroid(0).getLocation());
  }

  @Test(timeout = 10000)
  public void dynamicLatencyCorrectionFollowsThePingAcrossTheFrameWrap() throws Exception {
    // 300 frames carry the frame byte past 255 back to 0.
    play(300, 2, GAME_OVER, MameClient.DYNAMIC_LATENCY_CORRECTION);

    for (int i = 1; i < 300; i++) {
      assertEquals("status " + i, 2, m_bot.m_statuses.get(i).getLatencyCorrection());
    }
  }
}
