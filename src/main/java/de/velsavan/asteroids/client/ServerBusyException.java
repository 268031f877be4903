/*
 * Thrown by MameClient when the server answers busy; the message is the first line of that answer.
 */
package de.velsavan.asteroids.client;

public class ServerBusyException extends Exception {

  private static final long serialVersionUID = -7645578510403241987L;

  public ServerBusyException() {
    this("");
  }

  public ServerBusyException(String message) {
    super(message);
  }
}
