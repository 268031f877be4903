package de.velsavan.asteroids.bot.research;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.state.GameStatus;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * This bot is for checking the correctness of the angle between the direction
 * of the ship and the bullet shot with it. 
 */
public class ShotAngleCorrectnessTester implements IAsteroidsBot
{
  /** Logger. */
  private static final Logger LOGGER =
    Logger.getLogger(ShotAngleCorrectnessTester.class);
  
  /** Current state of the game. */
  private GameStatus m_gameStatus;
  /** Frame counter, negative while rotating before the shot is fired. */
  private int m_counter = - 13;
  /** Current shot direction when shot was fired. */
  private Point m_shotDirection;

  @Override
  public void gameStatusUpdated(GameStatusEvent event)
  {
    m_gameStatus = event.getGameStatus();
  }

  /**
   * Boxing warnings come from passing primitives to MessageFormat.format.
   */
  @SuppressWarnings("boxing")
  public Commands compute()
  {
    Commands ret = new Commands();
    // act only while player ship is available
    if (m_gameStatus.getShip() != null)
    { 
      // Counting starts at -13 and is incremented first, so right is held for 12 frames (-12..-1)
      // before the shot at 0. Frames without a ship are not counted.
      m_counter++;
      if (m_counter < 0)
      {
        ret.pressRight(true);
      }
      else if (m_counter == 0)
      {
        // remember shot direction
        m_shotDirection = m_gameStatus.getShip().getShotDirection();
        // fire a single shot
        ret.pressFire(true);
      }
      else if (m_gameStatus.getBulletCount() > 0)
      {
        // Only bullet 0 is checked; it is taken to be the one fired at counter 0.
        Bullet bullet = m_gameStatus.getBullet(0);
        // Logged on every later frame with a bullet, comparing its direction with the shot
        // direction stored at the moment of firing.
        double angle = m_shotDirection.angle(bullet.getDirection());
        String msg = MessageFormat.format(
            "counter: {0}, location: {1}, ttl: {2}, angle: {3,number,#.#####}", 
            m_counter, bullet.getLocation(), bullet.getTtl(), angle);
        LOGGER.info(msg);
      }
    }
    return ret;
  }

}
