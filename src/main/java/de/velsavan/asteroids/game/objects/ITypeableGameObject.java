/*
 * Exposes a shape variant number, as Asteroid does with TYPE constants.
 */
package de.velsavan.asteroids.game.objects;

public interface ITypeableGameObject {
	int getType();
}
