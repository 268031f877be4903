/*
 * Game server stand-in. The bot's real host is an arcade emulator running Asteroids that serves
 * each frame's vector RAM over UDP; that host is not rebuilt and not shipped. This file is a plain
 * replacement written from what MameClient sends and what GameStatus reads: it plays a small real
 * game (ship, asteroid waves, a saucer, bullets, hits, lives, scores) over the same protocol, so
 * that the bot can be run and checked here.
 *
 * Start (no build step): java stubs/AsteroidsServer.java [--port N] [--seed N] [--frames N] [--delay N]
 *   --port N    UDP port (1979)
 *   --seed N    random seed, the same seed gives the same waves (random when absent)
 *   --frames N  ends play after N frames (play until the last life is lost when absent)
 *   --delay N   a key packet counts as received N frames after it arrives (0)
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Serves one game at a time to the first client that sends a packet, at 60 frames a second.
 */
public class AsteroidsServer {

  private static final int DEFAULT_PORT = 1979;
  private static final int FRAME_SIZE = 1026;
  private static final int FRAME_COUNT_POSITION = 0x400;
  private static final long FRAME_NANOS = 1000000000L / 60;
  private static final String KEY_SIGNATURE = "ctmame";
  private static final String NAME_SIGNATURE = "ctname";
  private static final int NAME_LENGTH = 32;

  /** Key bits, as client/Commands sets them. */
  private static final int KEY_HYPERSPACE = 1;
  private static final int KEY_FIRE = 1 << 1;
  private static final int KEY_THRUST = 1 << 2;
  private static final int KEY_RIGHT = 1 << 3;
  private static final int KEY_LEFT = 1 << 4;

  /** Wrapping field in sub-pixel units, as Point and Screen use it. */
  private static final int WIDTH = 8192;
  private static final int HEIGHT = 6144;

  /** Vector RAM subroutine addresses, as GameStatus decodes them. */
  private static final int[] SUB_ASTEROID = { 0x8F3, 0x8FF, 0x90D, 0x91A };
  private static final int SUB_SAUCER = 0x929;
  private static final int SUB_SHIP = 0xA6D;
  private static final int SUB_EXPLOSION = 0x896;
  private static final String LETTERS = "ACDEFIKLNPRSTU 0123456789";
  private static final int[] LETTER_ADDRESSES = { 0xA78, 0xA8D, 0xA93, 0xA9B, 0xAA3, 0xABA, 0xAC7, 0xACD,
      0xAD8, 0xAE3, 0xAF3, 0xAFB, 0xB02, 0xB08, 0xB2C, 0xADD, 0xB2E, 0xB32, 0xB3A, 0xB41, 0xB48, 0xB4F,
      0xB56, 0xB5B, 0xB63 };

  /** Ship view vectors for the first quarter; the others are these turned by 90 degree steps. */
  private static final int[][] VIEW_VECTORS = { { 192, 0 }, { 191, 19 }, { 188, 37 }, { 184, 55 },
      { 177, 73 }, { 170, 90 }, { 160, 107 }, { 149, 122 }, { 136, 136 }, { 122, 149 }, { 107, 160 },
      { 90, 170 }, { 73, 177 }, { 55, 184 }, { 37, 188 }, { 19, 191 } };

  /** Texts and their places, as GameStatus looks for them. */
  private static final String GAME_START_TEXT = "STARTKN0EPFE DRUECKEN";
  private static final String PLAYER1_TEXT = "SPIELER 1";
  private static final String GAME_END_TEXT = "SPIELENDE";
  private static final int[] MESSAGE_LOCATION = { 400, 600 };
  private static final int[] PLAYER_ONE_SCORE_GAME = { 160, 852 };
  private static final int[] PLAYER_ONE_SCORE_OTHER = { 100, 876 };
  private static final int[] PLAYER_TWO_SCORE_OTHER = { 768, 876 };
  private static final int[] HIGHSCORE_LOCATION = { 480, 876 };
  private static final int[] LIVES_LOCATION = { 160, 820 };
  private static final int SCORE_DISPLAY_MODULO = 100000;

  /** Game rules, with the radii of the project's game objects. */
  private static final int[] ASTEROID_SQUARE_RADIUS = { 78400, 16384, 4096 };
  private static final int[] ASTEROID_SCALE = { 0, 15, 14 };
  private static final int[] ASTEROID_POINTS = { 20, 50, 100 };
  private static final int SAUCER_SQUARE_RADIUS = 6656;
  private static final int SAUCER_SCALE = 15;
  private static final int SAUCER_POINTS = 200;
  private static final int SHIP_SQUARE_RADIUS = 216 * 216;
  private static final int BULLET_SQUARE_RADIUS = 64;
  private static final int MAX_BULLETS = 4;
  private static final int MAX_SAUCER_BULLETS = 2;
  private static final int BULLET_LIFE_TIME = 70;
  private static final int EXPLOSION_LIFE_TIME = 37;
  private static final int START_LIVES = 3;
  private static final int FIRST_WAVE = 4;
  private static final int MAX_WAVE = 11;
  private static final int MIN_WAVE_DISTANCE = 2500;
  private static final double THRUST = 0.5;
  private static final double DRAG = 0.99;
  private static final double MAX_SHIP_SPEED = 40;
  private static final int SAUCER_SPEED = 16;
  private static final int SAUCER_BULLET_SPEED = 60;
  private static final int MAX_SHOT_COMPONENT = 111;

  /** Phase lengths in frames. */
  private static final int WAITING_FRAMES = 60;
  private static final int STARTING_FRAMES = 120;
  private static final int ENDING_FRAMES = 120;
  private static final int RESPAWN_FRAMES = 120;
  private static final int HYPERSPACE_FRAMES = 30;
  private static final int WAVE_DELAY_FRAMES = 120;
  private static final int SAUCER_FIRE_FRAMES = 60;

  private enum Phase { IDLE, WAITING, STARTING, PLAY, ENDING }

  /** A moving thing on the field: asteroid, bullet, saucer or explosion. */
  private static final class Body {
    private int m_x;
    private int m_y;
    private int m_vx;
    private int m_vy;
    private int m_size;
    private int m_type;
    private int m_ttl;
    private boolean m_own;

    private Body(int x, int y, int vx, int vy) {
      m_x = x;
      m_y = y;
      m_vx = vx;
      m_vy = vy;
    }

    private void move() {
      m_x = Math.floorMod(m_x + m_vx, WIDTH);
      m_y = Math.floorMod(m_y + m_vy, HEIGHT);
    }
  }

  /** A key packet waiting until it counts as received. */
  private static final class KeyPacket {
    private final long m_tick;
    private final int m_keys;
    private final byte m_frame;

    private KeyPacket(long tick, int keys, byte frame) {
      m_tick = tick;
      m_keys = keys;
      m_frame = frame;
    }
  }

  private final int m_port;
  private final long m_seed;
  private final int m_maxFrames;
  private final int m_delay;
  private final Random m_random;
  private final ByteBuffer m_frameBuffer = ByteBuffer.allocate(FRAME_SIZE).order(ByteOrder.LITTLE_ENDIAN);
  private final ArrayDeque<KeyPacket> m_keyQueue = new ArrayDeque<KeyPacket>();

  private DatagramChannel m_channel;
  private SocketAddress m_client;
  private SocketAddress m_lastClient;
  private Phase m_phase = Phase.IDLE;
  private int m_phaseFrames;
  private long m_tick;
  private int m_frameCounter;
  private byte m_ping;
  private int m_newestKeys;
  private int m_keysAtLastSend;
  private boolean m_fireWasPressed;
  private int m_highscore;

  private int m_score;
  private int m_lives;
  private int m_playFrames;
  private int m_shots;
  private int m_hits;
  private int m_wave;
  private int m_waveDelay;
  private boolean m_shipAlive;
  private int m_respawnDelay;
  private int m_hyperspace;
  private double m_shipX;
  private double m_shipY;
  private double m_shipVx;
  private double m_shipVy;
  private int m_angle;
  private Body m_saucer;
  private int m_saucerDelay;
  private int m_saucerTravel;
  private final List<Body> m_asteroids = new ArrayList<Body>();
  private final List<Body> m_bullets = new ArrayList<Body>();
  private final List<Body> m_explosions = new ArrayList<Body>();

  private AsteroidsServer(int port, long seed, int maxFrames, int delay) {
    m_port = port;
    m_seed = seed;
    m_maxFrames = maxFrames;
    m_delay = delay;
    m_random = new Random(seed);
  }

  /**
   * Starts the server.
   * @param args --port N, --seed N, --frames N, --delay N
   * @throws Exception if the port cannot be opened
   */
  public static void main(String[] args) throws Exception {
    int port = DEFAULT_PORT;
    long seed = new Random().nextInt(1000000);
    int frames = 0;
    int delay = 0;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--seed")) {
        seed = Long.parseLong(args[i + 1]);
      } else if (args[i].equals("--frames")) {
        frames = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--delay")) {
        delay = Integer.parseInt(args[i + 1]);
      } else {
        throw new IllegalArgumentException("Unknown option: " + args[i]);
      }
    }
    new AsteroidsServer(port, seed, frames, delay).serve();
  }

  private void serve() throws IOException, InterruptedException {
    m_channel = DatagramChannel.open();
    m_channel.bind(new InetSocketAddress(m_port));
    m_channel.configureBlocking(false);
    System.out.println("Asteroids server stand-in on UDP port " + m_port + ", seed " + m_seed);
    long next = System.nanoTime();
    while (true) {
      receivePackets();
      if (m_phase == Phase.IDLE) {
        Thread.sleep(2);
        next = System.nanoTime();
        continue;
      }
      m_tick++;
      tick(m_keysAtLastSend);
      while (!m_keyQueue.isEmpty() && m_keyQueue.peek().m_tick + m_delay <= m_tick) {
        KeyPacket packet = m_keyQueue.poll();
        m_newestKeys = packet.m_keys;
        m_ping = packet.m_frame;
      }
      if (m_phase == Phase.IDLE) {
        endGame();
      } else {
        sendFrame();
        m_keysAtLastSend = m_newestKeys;
      }
      next += FRAME_NANOS;
      long wait = next - System.nanoTime();
      if (wait > 0) {
        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
      }
    }
  }

  private void receivePackets() throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(64);
    SocketAddress sender;
    while ((sender = m_channel.receive(buffer)) != null) {
      buffer.flip();
      byte[] data = new byte[buffer.remaining()];
      buffer.get(data);
      buffer.clear();
      String text = new String(data, StandardCharsets.ISO_8859_1);
      if (m_phase == Phase.IDLE && !sender.equals(m_lastClient) && text.startsWith(KEY_SIGNATURE)) {
        startGame(sender);
      }
      if (!sender.equals(m_client)) {
        if (m_phase != Phase.IDLE) {
          m_channel.send(ByteBuffer.wrap("busy\r\n".getBytes(StandardCharsets.ISO_8859_1)), sender);
        }
      } else if (text.startsWith(KEY_SIGNATURE) && data.length >= KEY_SIGNATURE.length() + 2) {
        m_keyQueue.add(new KeyPacket(m_tick, data[KEY_SIGNATURE.length()], data[KEY_SIGNATURE.length() + 1]));
      } else if (text.startsWith(NAME_SIGNATURE)) {
        int end = Math.min(text.length(), NAME_SIGNATURE.length() + NAME_LENGTH);
        String name = text.substring(NAME_SIGNATURE.length(), end).trim();
        System.out.println("Player name: " + name);
      }
    }
  }

  private void startGame(SocketAddress client) {
    m_client = client;
    m_keyQueue.clear();
    m_newestKeys = 0;
    m_keysAtLastSend = 0;
    m_ping = 0;
    m_fireWasPressed = false;
    m_score = 0;
    m_lives = START_LIVES;
    m_playFrames = 0;
    m_shots = 0;
    m_hits = 0;
    m_wave = 0;
    m_waveDelay = 0;
    m_saucer = null;
    m_saucerDelay = nextSaucerDelay();
    m_asteroids.clear();
    m_bullets.clear();
    m_explosions.clear();
    m_shipAlive = false;
    setPhase(Phase.WAITING);
    System.out.println("Client " + client + " connected");
  }

  private void endGame() throws IOException {
    m_channel.send(ByteBuffer.wrap("game over\r\n".getBytes(StandardCharsets.ISO_8859_1)), m_client);
    System.out.println("Game over: score " + m_score + ", frames " + m_playFrames + ", shots fired "
        + m_shots + ", hits " + m_hits);
    m_lastClient = m_client;
    m_client = null;
  }

  private void setPhase(Phase phase) {
    m_phase = phase;
    m_phaseFrames = 0;
  }

  /** One game frame: phase timing and, during play, the game itself. */
  private void tick(int keys) {
    m_phaseFrames++;
    switch (m_phase) {
    case WAITING:
      if (m_phaseFrames >= WAITING_FRAMES) {
        setPhase(Phase.STARTING);
      }
      break;
    case STARTING:
      if (m_phaseFrames >= STARTING_FRAMES) {
        setPhase(Phase.PLAY);
        System.out.println("Game started");
        placeShip(WIDTH / 2, HEIGHT / 2);
      }
      break;
    case PLAY:
      play(keys);
      break;
    case ENDING:
      moveBodies();
      if (m_phaseFrames >= ENDING_FRAMES) {
        setPhase(Phase.IDLE);
      }
      break;
    default:
      break;
    }
  }

  private void play(int keys) {
    m_playFrames++;
    if (m_shipAlive && m_hyperspace == 0) {
      controlShip(keys);
    }
    m_fireWasPressed = (keys & KEY_FIRE) != 0;
    detectCollisions();
    if (m_shipAlive && m_hyperspace == 0) {
      m_shipX = floorMod(m_shipX + m_shipVx, WIDTH);
      m_shipY = floorMod(m_shipY + m_shipVy, HEIGHT);
    }
    moveBodies();
    updateTimers();
    m_highscore = Math.max(m_highscore, m_score);
    if (m_lives == 0 || (m_maxFrames > 0 && m_playFrames >= m_maxFrames)) {
      m_shipAlive = false;
      setPhase(Phase.ENDING);
    }
  }

  /** Fire with the angle before the turn, then turn, thrust and hyperspace. */
  private void controlShip(int keys) {
    if ((keys & KEY_FIRE) != 0 && !m_fireWasPressed && countBullets(true) < MAX_BULLETS) {
      double shotAngle = Math.PI * m_angle / 128;
      int vx = ((int) Math.round(127 * Math.cos(shotAngle)) >> 1) + (int) Math.round(m_shipVx);
      int vy = ((int) Math.round(127 * Math.sin(shotAngle)) >> 1) + (int) Math.round(m_shipVy);
      Body bullet = new Body((int) m_shipX, (int) m_shipY, clampShot(vx), clampShot(vy));
      bullet.m_ttl = BULLET_LIFE_TIME;
      bullet.m_own = true;
      m_bullets.add(bullet);
      m_shots++;
    }
    if ((keys & KEY_LEFT) != 0) {
      m_angle = (m_angle + 3) & 0xFF;
    }
    if ((keys & KEY_RIGHT) != 0) {
      m_angle = (m_angle - 3) & 0xFF;
    }
    if ((keys & KEY_THRUST) != 0) {
      m_shipVx += THRUST * Math.cos(Math.PI * m_angle / 128);
      m_shipVy += THRUST * Math.sin(Math.PI * m_angle / 128);
      double speed = Math.hypot(m_shipVx, m_shipVy);
      if (speed > MAX_SHIP_SPEED) {
        m_shipVx *= MAX_SHIP_SPEED / speed;
        m_shipVy *= MAX_SHIP_SPEED / speed;
      }
    }
    m_shipVx *= DRAG;
    m_shipVy *= DRAG;
    if ((keys & KEY_HYPERSPACE) != 0) {
      m_hyperspace = HYPERSPACE_FRAMES;
      System.out.println("Hyperspace jump at frame " + m_playFrames);
    }
  }

  /** Hits on the positions last sent: bullets in asteroids and the saucer, then the ship. */
  private void detectCollisions() {
    Iterator<Body> bullets = m_bullets.iterator();
    while (bullets.hasNext()) {
      Body bullet = bullets.next();
      Body target = null;
      for (Body asteroid : m_asteroids) {
        if (squareDistance(bullet, asteroid) < ASTEROID_SQUARE_RADIUS[asteroid.m_size]) {
          target = asteroid;
          break;
        }
      }
      if (target != null) {
        bullets.remove();
        destroyAsteroid(target, bullet.m_own);
      } else if (bullet.m_own && m_saucer != null && squareDistance(bullet, m_saucer) < SAUCER_SQUARE_RADIUS) {
        bullets.remove();
        explode(m_saucer.m_x, m_saucer.m_y);
        m_saucer = null;
        m_saucerDelay = nextSaucerDelay();
        m_score += SAUCER_POINTS;
        m_hits++;
      }
    }
    if (m_shipAlive && m_hyperspace == 0) {
      Body ship = new Body((int) m_shipX, (int) m_shipY, 0, 0);
      boolean hit = m_saucer != null
          && squareDistance(ship, m_saucer) < SAUCER_SQUARE_RADIUS + SHIP_SQUARE_RADIUS;
      for (Body asteroid : m_asteroids) {
        hit |= squareDistance(ship, asteroid) < ASTEROID_SQUARE_RADIUS[asteroid.m_size] + SHIP_SQUARE_RADIUS;
      }
      for (Body bullet : m_bullets) {
        hit |= !bullet.m_own && squareDistance(ship, bullet) < BULLET_SQUARE_RADIUS + SHIP_SQUARE_RADIUS;
      }
      if (hit) {
        explode(ship.m_x, ship.m_y);
        m_shipAlive = false;
        m_respawnDelay = RESPAWN_FRAMES;
        m_lives--;
        System.out.println("Life lost at frame " + m_playFrames + ", " + m_lives + " left");
      }
    }
  }

  private void destroyAsteroid(Body asteroid, boolean ownBullet) {
    m_asteroids.remove(asteroid);
    explode(asteroid.m_x, asteroid.m_y);
    if (ownBullet) {
      m_score += ASTEROID_POINTS[asteroid.m_size];
      m_hits++;
    }
    if (asteroid.m_size < ASTEROID_SCALE.length - 1) {
      for (int i = 0; i < 2; i++) {
        m_asteroids.add(newAsteroid(asteroid.m_x, asteroid.m_y, asteroid.m_size + 1));
      }
    }
  }

  private void moveBodies() {
    for (Body asteroid : m_asteroids) {
      asteroid.move();
    }
    Iterator<Body> bullets = m_bullets.iterator();
    while (bullets.hasNext()) {
      Body bullet = bullets.next();
      bullet.move();
      if (--bullet.m_ttl <= 0) {
        bullets.remove();
      }
    }
    Iterator<Body> explosions = m_explosions.iterator();
    while (explosions.hasNext()) {
      if (--explosions.next().m_ttl <= 0) {
        explosions.remove();
      }
    }
    if (m_saucer != null) {
      m_saucer.move();
      m_saucerTravel += SAUCER_SPEED;
      if (m_saucerTravel >= WIDTH) {
        m_saucer = null;
        m_saucerDelay = nextSaucerDelay();
      }
    }
  }

  /** Respawn, hyperspace return, waves and the saucer. */
  private void updateTimers() {
    if (!m_shipAlive && m_lives > 0 && --m_respawnDelay <= 0) {
      placeShip(WIDTH / 2, HEIGHT / 2);
    }
    if (m_hyperspace > 0 && --m_hyperspace == 0) {
      placeShip(m_random.nextInt(WIDTH), m_random.nextInt(HEIGHT));
    }
    if (m_asteroids.isEmpty() && --m_waveDelay <= 0) {
      m_wave++;
      int count = Math.min(FIRST_WAVE + 2 * (m_wave - 1), MAX_WAVE);
      while (m_asteroids.size() < count) {
        Body asteroid = newAsteroid(m_random.nextInt(WIDTH), m_random.nextInt(HEIGHT), 0);
        Body centre = new Body((int) m_shipX, (int) m_shipY, 0, 0);
        if (squareDistance(asteroid, centre) >= MIN_WAVE_DISTANCE * MIN_WAVE_DISTANCE) {
          m_asteroids.add(asteroid);
        }
      }
      m_waveDelay = WAVE_DELAY_FRAMES;
      System.out.println("Wave " + m_wave + ": " + count + " asteroids at frame " + m_playFrames);
    }
    if (m_saucer == null && --m_saucerDelay <= 0) {
      boolean fromLeft = m_random.nextBoolean();
      m_saucer = new Body(fromLeft ? 0 : WIDTH - 1, m_random.nextInt(HEIGHT), fromLeft ? SAUCER_SPEED
          : -SAUCER_SPEED, 0);
      m_saucerTravel = 0;
    }
    if (m_saucer != null && m_saucerTravel % (SAUCER_FIRE_FRAMES * SAUCER_SPEED) == 0) {
      m_saucer.m_vy = (m_random.nextInt(3) - 1) * SAUCER_SPEED / 2;
      if (m_shipAlive && m_hyperspace == 0 && countBullets(false) < MAX_SAUCER_BULLETS) {
        Body ship = new Body((int) m_shipX, (int) m_shipY, 0, 0);
        double aim = Math.atan2(wrap(ship.m_y - m_saucer.m_y, HEIGHT), wrap(ship.m_x - m_saucer.m_x, WIDTH))
            + (m_random.nextDouble() - 0.5) * 0.4;
        Body bullet = new Body(m_saucer.m_x, m_saucer.m_y, (int) Math.round(SAUCER_BULLET_SPEED * Math.cos(aim)),
            (int) Math.round(SAUCER_BULLET_SPEED * Math.sin(aim)));
        bullet.m_ttl = BULLET_LIFE_TIME;
        m_bullets.add(bullet);
      }
    }
  }

  private void placeShip(double x, double y) {
    m_shipAlive = true;
    m_shipX = x;
    m_shipY = y;
    m_shipVx = 0;
    m_shipVy = 0;
  }

  private Body newAsteroid(int x, int y, int size) {
    double direction = m_random.nextDouble() * 2 * Math.PI;
    double speed = 6 + 6 * size + m_random.nextInt(10);
    Body asteroid = new Body(x, y, (int) Math.round(speed * Math.cos(direction)),
        (int) Math.round(speed * Math.sin(direction)));
    asteroid.m_size = size;
    asteroid.m_type = m_random.nextInt(SUB_ASTEROID.length);
    return asteroid;
  }

  private void explode(int x, int y) {
    Body explosion = new Body(x, y, 0, 0);
    explosion.m_ttl = EXPLOSION_LIFE_TIME;
    m_explosions.add(explosion);
  }

  private int countBullets(boolean own) {
    int count = 0;
    for (Body bullet : m_bullets) {
      if (bullet.m_own == own) {
        count++;
      }
    }
    return count;
  }

  private int nextSaucerDelay() {
    return 900 + m_random.nextInt(600);
  }

  /** Builds the vector RAM of this frame and sends it with the frame counter and the ping. */
  private void sendFrame() throws IOException {
    ByteBuffer ram = m_frameBuffer;
    ram.clear();
    ram.put(new byte[FRAME_SIZE]);
    ram.clear();
    ram.putShort((short) ((m_frameCounter & 1) == 0 ? 0xE001 : 0xE201));

    boolean inGame = m_phase == Phase.STARTING || m_phase == Phase.PLAY;
    if (inGame) {
      drawText(ram, PLAYER_ONE_SCORE_GAME, String.valueOf(m_score % SCORE_DISPLAY_MODULO));
    } else {
      drawText(ram, PLAYER_ONE_SCORE_OTHER, String.valueOf(m_score % SCORE_DISPLAY_MODULO));
      drawText(ram, PLAYER_TWO_SCORE_OTHER, "0");
    }
    drawText(ram, HIGHSCORE_LOCATION, String.valueOf(m_highscore % SCORE_DISPLAY_MODULO));
    if (m_phase == Phase.WAITING) {
      drawText(ram, MESSAGE_LOCATION, GAME_START_TEXT);
    } else if (m_phase == Phase.STARTING) {
      drawText(ram, MESSAGE_LOCATION, PLAYER1_TEXT);
    } else if (m_phase == Phase.ENDING) {
      drawText(ram, MESSAGE_LOCATION, GAME_END_TEXT);
    }
    if (inGame) {
      labs(ram, LIVES_LOCATION[0], LIVES_LOCATION[1], 0);
      for (int i = 0; i < m_lives; i++) {
        ram.putShort((short) (0xC000 | SUB_SHIP));
      }
    }

    for (Body asteroid : m_asteroids) {
      labs(ram, asteroid.m_x / 8, asteroid.m_y / 8 + 128, ASTEROID_SCALE[asteroid.m_size]);
      ram.putShort((short) (0xC000 | SUB_ASTEROID[asteroid.m_type]));
    }
    if (m_saucer != null) {
      labs(ram, m_saucer.m_x / 8, m_saucer.m_y / 8 + 128, SAUCER_SCALE);
      ram.putShort((short) (0xC000 | SUB_SAUCER));
    }
    for (Body explosion : m_explosions) {
      labs(ram, explosion.m_x / 8, explosion.m_y / 8 + 128, 0);
      ram.putShort((short) (0xC000 | SUB_EXPLOSION));
    }
    for (Body bullet : m_bullets) {
      labs(ram, bullet.m_x / 8, bullet.m_y / 8 + 128, 0);
      vector(ram, 0, 0, 15);
    }
    if (m_phase == Phase.PLAY && m_shipAlive && m_hyperspace == 0) {
      // Two op-6 vectors whose difference is the view direction; both have non-zero components.
      int[] view = viewVector(m_angle);
      labs(ram, (int) m_shipX / 8, (int) m_shipY / 8 + 128, 0);
      vector(ram, view[0] + 200, view[1] + 200, 12);
      vector(ram, 200, 200, 12);
    }
    labs(ram, 512, 512, 0);
    ram.putShort((short) 0xB000);

    ram.put(FRAME_COUNT_POSITION, (byte) m_frameCounter);
    ram.put(FRAME_COUNT_POSITION + 1, m_ping);
    m_frameCounter = (m_frameCounter + 1) & 0xFF;
    ram.clear();
    m_channel.send(ram, m_client);
  }

  private static void labs(ByteBuffer ram, int x, int y, int scale) {
    ram.putShort((short) (0xA000 | y));
    ram.putShort((short) (scale << 12 | x));
  }

  private static void vector(ByteBuffer ram, int dx, int dy, int brightness) {
    ram.putShort((short) (6 << 12 | (dy < 0 ? 0x400 : 0) | Math.abs(dy)));
    ram.putShort((short) (brightness << 12 | (dx < 0 ? 0x400 : 0) | Math.abs(dx)));
  }

  private static void drawText(ByteBuffer ram, int[] location, String text) {
    labs(ram, location[0], location[1], 1);
    for (char c : text.toCharArray()) {
      ram.putShort((short) (0xC000 | LETTER_ADDRESSES[LETTERS.indexOf(c)]));
    }
  }

  /** The view vector of an angle byte: the direction whose angle byte range holds it. */
  private static int[] viewVector(int angle) {
    int direction;
    if (angle >= 253 || angle <= 3) {
      direction = 0;
    } else if (angle <= 64) {
      direction = angle / 4;
    } else if (angle < 125) {
      direction = 17 + (angle - 65) / 4;
    } else if (angle <= 131) {
      direction = 32;
    } else if (angle <= 192) {
      direction = 33 + (angle - 132) / 4;
    } else {
      direction = 49 + (angle - 193) / 4;
    }
    int x = VIEW_VECTORS[direction % 16][0];
    int y = VIEW_VECTORS[direction % 16][1];
    for (int quarter = 0; quarter < direction / 16; quarter++) {
      int turned = x;
      x = -y;
      y = turned;
    }
    return new int[] { x, y };
  }

  private static int clampShot(int component) {
    return Math.max(-MAX_SHOT_COMPONENT, Math.min(MAX_SHOT_COMPONENT, component));
  }

  private static int squareDistance(Body a, Body b) {
    int dx = wrap(a.m_x - b.m_x, WIDTH);
    int dy = wrap(a.m_y - b.m_y, HEIGHT);
    return dx * dx + dy * dy;
  }

  private static int wrap(int delta, int size) {
    return Math.floorMod(delta + size / 2, size) - size / 2;
  }

  private static double floorMod(double value, int size) {
    return value - Math.floor(value / size) * size;
  }
}
