/*
 * Adds a fixed size code to GameObject for subclasses whose collision radius depends on it. Both
 * constructors set it once and tracking never changes it, so projected copies keep the source
 * object's size.
 */
package de.velsavan.asteroids.game.objects;

public abstract class ScaleableGameObject extends GameObject implements IScaleableGameObject {

	private int m_size; 

	public ScaleableGameObject(int x, int y, int size) {
		super(x, y);
		m_size = size;
	}

	public ScaleableGameObject(ScaleableGameObject gameObject, int frames) {
		super(gameObject, frames);
		m_size = gameObject.m_size;
	}

	@Override
	public final int getScaleFactor() {
		return m_size;
	}

	@Override
	public String toString() {
		// Prints the relative location, as GameObject does, plus the size code.
		StringBuilder value = new StringBuilder();
		value.append(this.getClass().getSimpleName());
		value.append("[id=");
		value.append(getId());
		value.append(" x=");
		value.append(getRelativeLocation().getX());
		value.append(" y=");
		value.append(getRelativeLocation().getY());
		value.append(" size=");
		value.append(getScaleFactor());
		value.append("]");
		return value.toString();
	}
	
}
