package de.velsavan.asteroids.game.field;

/**
 * The <code>Screen</code> represents the screen resolution and screen internal precision.
 */
public final class Screen {

  public static final int INTERNAL_PRECISION = 8;
  /**
   * Toroidal field size used by Point. Half of each dimension sets the normalize bounds.
   */
  public static final int WIDTH = 8192;
  public static final int HEIGHT = 6144;
}
