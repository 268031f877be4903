/*
 * Exposes the size code that subclasses turn into a collision radius.
 */
package de.velsavan.asteroids.game.objects;

public interface IScaleableGameObject {
	int getScaleFactor();
}
