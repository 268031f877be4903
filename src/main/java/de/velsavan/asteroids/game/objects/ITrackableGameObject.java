/*
 * Lets an object take over state from a newer sighting.
 */
package de.velsavan.asteroids.game.objects;

public interface ITrackableGameObject {
	void track(GameObject gameObject, int frames);
}
