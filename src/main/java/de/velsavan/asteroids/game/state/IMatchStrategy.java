/*
 * Decides whether two game objects may match and which candidate best fits an expected object.
 */
package de.velsavan.asteroids.game.state;

import de.velsavan.asteroids.game.objects.GameObject;

import java.util.List;

interface IMatchStrategy {
		boolean satisfiesPrecondition(GameObject expectedObject, GameObject actualObject, int deltaFrame);

		GameObject selectBestMatch(GameObject expectedObject, List<? extends GameObject> actualObjects, int deltaFrame);
	}
