/*
 * Matches an expected object against candidates by distance and by how well each candidate's
 * direction lines up with its offset. The constructor flag decides whether candidates with a zero
 * direction are scored like the rest.
 */
package de.velsavan.asteroids.game.state;

import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.GameObject;

import java.util.List;

class ApproximateMatchStrategy implements IMatchStrategy
{
	private final boolean m_matchAngleForNullDirections;

	public ApproximateMatchStrategy(final boolean matchAngleForNullDirections)
	{
		m_matchAngleForNullDirections = matchAngleForNullDirections;
	}

	@Override
	public boolean satisfiesPrecondition(final GameObject left, final GameObject right, final int deltaFrame)
	{
		// The allowed distance grows with the square of deltaFrame: a maximum of 3 over 2 frames
		// allows 12.
		final int maxDist = left.getMaxFrameDist();
		final double actualDist = left.getLocation().distance(right.getLocation());
		final double maxAllowedDist = maxDist * deltaFrame * deltaFrame;
		return actualDist <= maxAllowedDist;
	}

	@Override
	public GameObject selectBestMatch(final GameObject expectedObject, final List<? extends GameObject> candidates, final int deltaFrame)
	{
		// The lowest absolute surfaceArea wins; the strict comparison keeps the first of equal
		// scores, and an empty list returns null.
		GameObject matchingObject = null;
		int matchingObjectSurfaceArea = Integer.MAX_VALUE;
		for (final GameObject object : candidates)
		{
			final Point deltaPos = object.getLocation().delta(expectedObject.getLocation());
			final Point viewVector = object.getDirection();

			final int surfaceArea;
			// With the flag off, a zero direction scores MAX_VALUE - 1, which still beats the
			// starting MAX_VALUE, so it is chosen only when no other candidate scores lower.
			if (m_matchAngleForNullDirections || viewVector.getX() != 0 || viewVector.getY() != 0)
				surfaceArea = Math.abs(viewVector.surfaceArea(deltaPos));
			else
				surfaceArea = Integer.MAX_VALUE - 1;

			if (surfaceArea < matchingObjectSurfaceArea)
			{
				matchingObjectSurfaceArea = surfaceArea;
				matchingObject = object;
			}
		}
		return matchingObject;
	}
}
