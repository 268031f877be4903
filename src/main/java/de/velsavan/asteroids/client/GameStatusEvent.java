/*
 * Carries one GameStatus from its source to the listeners; the status is set once in the
 * constructor and can't change.
 */
package de.velsavan.asteroids.client;

import de.velsavan.asteroids.game.state.GameStatus;

import java.util.EventObject;

public class GameStatusEvent extends EventObject {

  private static final long serialVersionUID = -6340731964100294110L;

  private final GameStatus m_gameStatus;

  public GameStatusEvent(Object source, GameStatus gameStatus) {
    super(source);
    m_gameStatus = gameStatus;
  }

  public final GameStatus getGameStatus() {
    return m_gameStatus;
  }
}
