package de.velsavan.asteroids.game.objects;

import de.velsavan.asteroids.game.field.Point;

/**
 * Per-frame velocities of a bullet fired from a ship at rest, indexed by the angle byte.
 */
public final class ShotVector {

	/**
	 * Bullet velocity in sub-pixel units per frame for each angle byte 0..255. This is
	 * {@link Ship#getShotDirection()} without the ship's own motion.
	 */
	public static final Point[] TABLE = new Point[AngleByteRange.ANGLE_BYTE_VALUE_COUNT];

	static {
		for (int angle = 0; angle < TABLE.length; angle++) {
			final double shotAngle = Math.PI * angle / 128;
			final int x = (int) Math.round(127 * Math.cos(shotAngle)) >> 1;
			final int y = (int) Math.round(127 * Math.sin(shotAngle)) >> 1;
			TABLE[angle] = new Point(x, y);
		}
	}

	private ShotVector() {
	}
}
