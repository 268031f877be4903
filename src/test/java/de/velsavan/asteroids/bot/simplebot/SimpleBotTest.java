/*
 * Checks SimpleBot's first decision for a ship at (512, 512) with angle 0 and one large asteroid;
 * a fresh bot per frame keeps the two cases independent. An asteroid 100 units along +x lies on
 * the shot line and is fired at. One 100 units along +y is not, so the bot turns left instead,
 * without hyperspace.
 */
package de.velsavan.asteroids.bot.simplebot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;

import org.junit.Test;

public class SimpleBotTest
{
  private static Commands play(VectorRam frame) throws Exception
  {
    SimpleBot bot = new SimpleBot();
    bot.gameStatusUpdated(new GameStatusEvent(SimpleBotTest.class, frame.decode(null)));
    return bot.compute();
  }

  @Test
  public void firesAlongTheShotLineAndTurnsTowardOtherTargets() throws Exception
  {
    Commands ahead = play(new VectorRam(0).object(612, 512, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0));
    assertTrue(ahead.isFirePressed());

    Commands above = play(new VectorRam(0).object(512, 612, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0));
    assertFalse(above.isFirePressed());
    assertTrue(above.isLeftPressed());
    assertFalse(above.isHyperspacePressed());
  }
}
