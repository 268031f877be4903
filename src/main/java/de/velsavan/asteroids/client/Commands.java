/*
 * Keeps the six player inputs as bit flags in one int, so any mix of keys can be held at once. The
 * press methods set or clear one bit, the is methods test one bit, and getCommands packs the whole
 * set into one byte for a network packet.
 */
package de.velsavan.asteroids.client;

/**
 * The <code>Commands</code> class provides functions to handle player commands.
 */
public class Commands {

  /**
   * Each flag is its own bit, from bit 0 up to bit 5, so every mix of flags fits in the low six
   * bits of a byte.
   */
  private static final int KEY_NOCOMMANDS = 0;
  private static final int KEY_HYPERSPACE = 1;
  private static final int KEY_FIRE = 1 << 1;
  private static final int KEY_THRUST = 1 << 2;
  private static final int KEY_RIGHT = 1 << 3;
  private static final int KEY_LEFT = 1 << 4;
  private static final int KEY_START = 1 << 5;

  /**
   * Bit mask of the keys held now; clear resets it to no keys.
   */
  private int m_keys;

  public Commands() {
    clear();
  }

  public final void clear() {
    m_keys = KEY_NOCOMMANDS;
  }

  public final void pressHyperspace(boolean pressed) {
    setKey(KEY_HYPERSPACE, pressed);
  }

  public final void pressFire(boolean pressed) {
    setKey(KEY_FIRE, pressed);
  }

  public final void pressThrust(boolean pressed) {
    setKey(KEY_THRUST, pressed);
  }

  public final void pressLeft(boolean pressed) {
    setKey(KEY_LEFT, pressed);
  }

  public final void pressRight(boolean pressed) {
    setKey(KEY_RIGHT, pressed);
  }

  public final void pressStart(boolean pressed) {
    setKey(KEY_START, pressed);
  }

  public final boolean isHyperspacePressed() {
    return getKey(KEY_HYPERSPACE);
  }

  public final boolean isFirePressed() {
    return getKey(KEY_FIRE);
  }

  public final boolean isThrustPressed() {
    return getKey(KEY_THRUST);
  }

  public final boolean isLeftPressed() {
    return getKey(KEY_LEFT);
  }

  public final boolean isRightPressed() {
    return getKey(KEY_RIGHT);
  }

  public final boolean isStartPressed() {
    return getKey(KEY_START);
  }

  /**
   * No bit is lost in the cast, because the highest flag is 32; for example, fire plus thrust
   * gives 2 | 4 = 6.
   */
  public final byte getCommands() {
    return (byte) m_keys;
  }

  private boolean getKey(int keyCode) {
    return ((m_keys & keyCode) == keyCode);
  }

  private void setKey(int keyCode, boolean enable) {
    if (enable) {
      m_keys |= keyCode;
    }
    else {
      // ANDing with the complement clears only this key's bit and leaves the other held keys as
      // they were.
      m_keys &= ~keyCode;
    }
  }
}
