package de.velsavan.asteroids.bot.research;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.state.GameStatus;

/**
 * This bot is supposed to analyze the correctness of the ships motion such as
 * disposition and orientation.
 */
public class ShipMotionAnalyzer implements IAsteroidsBot
{
  /** Actual game status. */
  private GameStatus m_gameStatus;
  /** Current frame number since ship creation. */
  private int m_counter = 0;
  
  /** {@inheritDoc} */
  public Commands compute()
  {
    Commands c = new Commands();
    Ship ship = m_gameStatus.getShip();
    if (ship != null)
    {
      // Thrust is applied only at counter 0 and 2, and only on an even frame.
      if (m_counter == 0 || m_counter == 2)
      {
        // accelleration cycles (0-1, 2-3)
        if (!m_gameStatus.isEvenFrame())
        {
          // On an odd frame nothing is printed and the counter stays put, so thrust waits for the
          // next even frame.
          return c;
        }
        c.pressThrust(true);
        
      }
      System.out.println("Frame " + m_counter + ": " + ship);
      m_counter++;
    }
    
    return c;
  }
  

  /** {@inheritDoc} */
  public void gameStatusUpdated(GameStatusEvent event)
  {
    m_gameStatus = event.getGameStatus();
  }
  

}
