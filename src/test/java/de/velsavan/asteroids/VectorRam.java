package de.velsavan.asteroids;

import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.game.state.GameStatus;
import de.velsavan.asteroids.game.state.InvalidVectorRamException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/**
 * Builds one frame of vector RAM the way the game server draws it, in vector coordinates.
 */
public final class VectorRam {

  public static final int SUB_ASTEROID_TYPE2 = 0x8FF;
  public static final int SUB_SAUCER = 0x929;
  public static final int SUB_SHIP = 0xA6D;
  public static final int SUB_EXPLOSION = 0x896;

  private static final String LETTERS = "ACDEFIKLNPRSTU 0123456789";
  private static final int[] LETTER_ADDRESSES = { 0xA78, 0xA8D, 0xA93, 0xA9B, 0xAA3, 0xABA, 0xAC7, 0xACD,
      0xAD8, 0xAE3, 0xAF3, 0xAFB, 0xB02, 0xB08, 0xB2C, 0xADD, 0xB2E, 0xB32, 0xB3A, 0xB41, 0xB48, 0xB4F,
      0xB56, 0xB5B, 0xB63 };
  /** View vectors of the first quarter, whose atan2 values are the keys of Ship's angle byte map. */
  private static final int[][] VIEW_VECTORS = { { 192, 0 }, { 191, 19 }, { 188, 37 }, { 184, 55 },
      { 177, 73 }, { 170, 90 }, { 160, 107 }, { 149, 122 }, { 136, 136 }, { 122, 149 }, { 107, 160 },
      { 90, 170 }, { 73, 177 }, { 55, 184 }, { 37, 188 }, { 19, 191 } };

  private final ByteBuffer m_ram = ByteBuffer.allocate(1026).order(ByteOrder.LITTLE_ENDIAN);

  /** Starts a frame with the even or odd JMPL and the frame counter. */
  public VectorRam(int frame) {
    m_ram.putShort((short) ((frame & 1) == 0 ? 0xE001 : 0xE201));
    m_ram.put(0x400, (byte) frame);
  }

  public VectorRam ping(int ping) {
    m_ram.put(0x401, (byte) ping);
    return this;
  }

  public VectorRam labs(int x, int y, int scale) {
    m_ram.putShort((short) (0xA000 | y));
    m_ram.putShort((short) (scale << 12 | x));
    return this;
  }

  public VectorRam jsrl(int address) {
    m_ram.putShort((short) (0xC000 | address));
    return this;
  }

  /** An object drawn by a subroutine at the given place. */
  public VectorRam object(int x, int y, int scale, int address) {
    return labs(x, y, scale).jsrl(address);
  }

  /** A zero-length vector of brightness 15. */
  public VectorRam bullet(int x, int y) {
    return labs(x, y, 0).vector(0, 0, 15);
  }

  public VectorRam vector(int dx, int dy, int brightness) {
    m_ram.putShort((short) (6 << 12 | (dy < 0 ? 0x400 : 0) | Math.abs(dy)));
    m_ram.putShort((short) (brightness << 12 | (dx < 0 ? 0x400 : 0) | Math.abs(dx)));
    return this;
  }

  /** The ship, drawn with the view vector of the given angle byte. */
  public VectorRam ship(int x, int y, int angle) {
    int direction = viewDirection(angle);
    int vx = VIEW_VECTORS[direction % 16][0];
    int vy = VIEW_VECTORS[direction % 16][1];
    for (int quarter = 0; quarter < direction / 16; quarter++) {
      int turned = vx;
      vx = -vy;
      vy = turned;
    }
    return labs(x, y, 0).vector(vx + 200, vy + 200, 12).vector(200, 200, 12);
  }

  public VectorRam text(int x, int y, String text) {
    labs(x, y, 1);
    for (char c : text.toCharArray()) {
      jsrl(LETTER_ADDRESSES[LETTERS.indexOf(c)]);
    }
    return this;
  }

  /** The finished frame: a closing LABS and HALT. */
  public byte[] bytes() {
    ByteBuffer ram = m_ram.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    ram.putShort((short) 0xA200).putShort((short) 0x0200).putShort((short) 0xB000);
    return Arrays.copyOf(m_ram.array(), m_ram.capacity());
  }

  public GameStatus decode(GameStatus lastFrame, Map<Byte, Commands> commandMap)
      throws InvalidVectorRamException {
    return new GameStatus(ByteBuffer.wrap(bytes()).order(ByteOrder.LITTLE_ENDIAN), lastFrame, commandMap);
  }

  public GameStatus decode(GameStatus lastFrame) throws InvalidVectorRamException {
    return decode(lastFrame, null);
  }

  /** Index of the 64 view directions whose angle byte range in Ship's map holds the angle. */
  private static int viewDirection(int angle) {
    if (angle >= 253 || angle <= 3) {
      return 0;
    } else if (angle <= 64) {
      return angle / 4;
    } else if (angle < 125) {
      return 17 + (angle - 65) / 4;
    } else if (angle <= 131) {
      return 32;
    } else if (angle <= 192) {
      return 33 + (angle - 132) / 4;
    }
    return 49 + (angle - 193) / 4;
  }
}
