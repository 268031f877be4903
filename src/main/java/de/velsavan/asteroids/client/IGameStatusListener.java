/*
 * Callback that MameClient invokes with each new game status.
 */
package de.velsavan.asteroids.client;

public interface IGameStatusListener {

  public void gameStatusUpdated(GameStatusEvent gameStatusEvent);
}
