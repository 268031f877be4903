package de.velsavan.asteroids.bot;

import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.IGameStatusListener;

/**
 * Offers a simple interface to drive the asteroids server. The interface
 * extends the {@link IGameStatusListener} to provide the game status
 * containing the current field state. The {@link #compute()} method is called
 * for each frame and must calculate the next move depending on
 * the field state. After <code>compute()</code> has returned the 
 * {@link Commands} are sent to the server.
 */
public interface IAsteroidsBot extends IGameStatusListener
{
  /** 
   * Calculate control commands for the given game status.
   * @return 
   *   {@link Commands} for the given game status
   */
  Commands compute();
}
