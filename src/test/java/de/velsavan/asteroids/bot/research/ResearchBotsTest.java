/*
 * Drives three research bots with synthetic vector RAM frames and checks the keys they press,
 * together with what they print or log. System.out is swapped for a buffer around each test. Each
 * frame goes through compute, which posts the status and then asks the bot for its commands.
 */
package de.velsavan.asteroids.bot.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.state.GameStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResearchBotsTest
{
  private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
  private PrintStream m_systemOut;

  @Before
  public void captureOut()
  {
    m_systemOut = System.out;
    System.setOut(new PrintStream(m_out, true));
  }

  @After
  public void restoreOut()
  {
    System.setOut(m_systemOut);
  }

  private static Commands compute(IAsteroidsBot bot, GameStatus gs)
  {
    bot.gameStatusUpdated(new GameStatusEvent(ResearchBotsTest.class, gs));
    return bot.compute();
  }

  /**
   * Counts matches of a regular expression. Limit -1 keeps trailing empty pieces, so splitting
   * "a(b(" on \( gives three pieces and two matches; callers must escape ( and [.
   */
  private static int count(String text, String part)
  {
    return text.split(part, -1).length - 1;
  }

  @Test
  public void recordAngleBytePrintsTheMapAfterAFullTurn() throws Exception
  {
    RecordAngleByte bot = new RecordAngleByte();
    // Because 3 is odd, the angle (3 * frame) & 0xFF visits all 256 angle bytes in frames 0..255,
    // and frame 256 gives 768 & 0xFF = 0 again. Left is expected on frames 0 to 256 and not on
    // frame 257.
    for (int frame = 0; frame < 257; frame++)
    {
      assertTrue(compute(bot, new VectorRam(frame).ship(512, 512, (3 * frame) & 0xFF).decode(null)).isLeftPressed());
    }
    assertFalse(compute(bot, new VectorRam(257).ship(512, 512, 0).decode(null)).isLeftPressed());

    String out = m_out.toString();
    assertTrue(out, out.contains("private static final Map<Double, AngleByteRange> ANGLE_BYTE_MAP ="));
    // one entry for each of the 64 view directions, printed once
    assertEquals(out, 64, count(out, "ANGLE_BYTE_MAP.put\\("));
  }

  @Test
  public void shipMotionAnalyzerThrustsOnEvenFramesAtCountersZeroAndTwo() throws Exception
  {
    ShipMotionAnalyzer bot = new ShipMotionAnalyzer();
    StringBuilder thrust = new StringBuilder();
    // Six statuses starting at frame 1 should give thrust only on frames 2 and 4, and five ship
    // lines, the first labelled Frame 0.
    for (int frame = 1; frame <= 6; frame++)
    {
      thrust.append(compute(bot, new VectorRam(frame).ship(512, 512, 0).decode(null)).isThrustPressed() ? 'T' : '-');
    }
    assertEquals("-T-T--", thrust.toString());
    String out = m_out.toString();
    assertEquals(out, 5, count(out, "Frame \\d: Ship\\["));
    assertTrue(out, out.startsWith("Frame 0: Ship[id=0"));
  }

  @Test
  public void shotAngleCorrectnessTesterTurnsFiresOnceAndLogsTheBullet() throws Exception
  {
    StringWriter log = new StringWriter();
    // The appender captures messages only, one per line, so the lines can be counted and matched;
    // the finally block detaches it from the shared logger again.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    Logger.getLogger(ShotAngleCorrectnessTester.class).addAppender(appender);
    try
    {
      ShotAngleCorrectnessTester bot = new ShotAngleCorrectnessTester();
      StringBuilder keys = new StringBuilder();
      GameStatus gs = null;
      for (int frame = 0; frame < 15; frame++)
      {
        VectorRam ram = new VectorRam(frame);
        // The bullet appears from frame 13, one frame after the expected fire on frame 12, and
        // moves 8 units per frame along x.
        if (frame > 12)
        {
          ram.bullet(520 + 8 * frame, 512);
        }
        gs = ram.ship(512, 512, 0).decode(gs);
        Commands c = compute(bot, gs);
        keys.append(c.isRightPressed() ? 'R' : c.isFirePressed() ? 'F' : '-');
      }
      assertEquals("RRRRRRRRRRRRF--", keys.toString());
      String[] lines = log.toString().split("\n");
      assertEquals(2, lines.length);
      assertTrue(lines[1], lines[1].startsWith("counter: 2, location: "));
      assertTrue(lines[1], lines[1].endsWith("ttl: 69, angle: 0"));
    }
    finally
    {
      Logger.getLogger(ShotAngleCorrectnessTester.class).removeAppender(appender);
    }
  }
}
