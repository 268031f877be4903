/*
 * Accepts a pair only when the second object, projected forward, lands within the screen's
 * internal precision of the first.
 */
package de.velsavan.asteroids.game.state;

import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.field.Screen;
import de.velsavan.asteroids.game.objects.GameObject;

import java.util.List;

class ExactMatchStrategy implements IMatchStrategy
{
	@Override
	public boolean satisfiesPrecondition(final GameObject left, final GameObject right, final int deltaFrame)
	{
		// Both axis differences must be strictly below Screen.INTERNAL_PRECISION, so a difference
		// equal to it fails.
		final Point projectedRight = right.project(deltaFrame);
		final Point deltaPos = projectedRight.delta(left.getLocation());
		return Math.abs(deltaPos.getX()) < Screen.INTERNAL_PRECISION && Math.abs(deltaPos.getY()) < Screen.INTERNAL_PRECISION;
	}

	@Override
	public GameObject selectBestMatch(final GameObject expectedObject, final List<? extends GameObject> candidates, final int deltaFrame)
	{
		return null;
	}
}
