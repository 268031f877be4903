/*
 * Models a short-lived explosion that adds only a frame countdown, starting at
 * EXPLOSION_LIFE_TIME, to GameObject location tracking. Zero frame distance and zero radius keep
 * it out of tracking and collision sizing, and precision 1 gives it a one-entry delta history.
 */
package de.velsavan.asteroids.game.objects;

public class Explosion extends GameObject {
	
	public final static int EXPLOSION_LIFE_TIME = 37;
	
	private int m_ttl; // time to live in frames (37 frames in total)

	public Explosion(int x, int y) {
		super(x, y);
		m_ttl = EXPLOSION_LIFE_TIME;
	}

	public Explosion(GameObject gameObject, int frames) {
		super(gameObject, frames);
		// Projecting from a non-explosion starts a fresh countdown, e.g. 37 minus 3 frames gives
		// 34.
		m_ttl = (gameObject instanceof Explosion ? ((Explosion)gameObject).m_ttl : EXPLOSION_LIFE_TIME) - frames;
	}

	@Override
	protected final void trackCustomProperties(GameObject gameObject, int frameDelta) {
		// The cast needs the tracked object to be an Explosion.
		m_ttl = ((Explosion)gameObject).m_ttl - frameDelta;
	}
	
	@Override
	public final int getMaxFrameDist() {
		// should never be tracked!
		return 0;
	}

	@Override
	protected final int getPrecision() {
		// shouldn't need much precision
		return 1;
	}
	
	@Override
	public final int getSquareRadius() {
		// should never be needed!
		return 0;
	}

	public final int getTtl() {
		return m_ttl;
	}

	@Override
	public String toString() {
		StringBuilder value = new StringBuilder();
		value.append(this.getClass().getSimpleName());
		value.append("[id=");
		value.append(getId());
		value.append(" x=");
		value.append(getRelativeLocation().getX());
		value.append(" y=");
		value.append(getRelativeLocation().getY());
		value.append(" ttl=");
		value.append(m_ttl);
		value.append("]");
		return value.toString();
	}
}
