/*
 * Models a projectile tracked across screen frames, adding a source tag and a frame countdown to
 * the location tracking shared with GameObject. Projected copies and track() both carry the source
 * forward and lower the countdown by the elapsed frames. setSource fills in the source only while
 * it is still unknown, judging by whether the ship or the saucer is nearer.
 */
package de.velsavan.asteroids.game.objects;

// MAX_BULLET_FRAME_DIST = 64*256
public class Bullet extends GameObject {

	private static final int MAX_BULLET_FRAME_DIST = 16384;

	public static final int BULLET_SQUARE_RADIUS = 64; // 1 Pixel

	public static final int UNKNOWN = 0;
	public static final int FRIENDLY = 1;
	public static final int HOSTILE = 2;
	
	public final static int BULLET_LIFE_TIME = 70;
	
	private int m_source;
	private int m_ttl; // time to live in frames

	public Bullet(int x, int y) {
		super(x, y);
		m_source = UNKNOWN;
		m_ttl = BULLET_LIFE_TIME;
	}

	public Bullet(Bullet bullet, int frames) {
		super(bullet, frames);
		m_source = bullet.m_source;
		// The countdown drops by the projected frames, e.g. 70 projected 5 frames gives 65;
		// nothing here stops it at zero.
		m_ttl = bullet.m_ttl - frames;
	}

	@Override
	protected int getPrecision() {
		return 8;
	}

	@Override
	public final int getMaxFrameDist() {
		return MAX_BULLET_FRAME_DIST;
	}

	@Override
	public int getSquareRadius() {
		return BULLET_SQUARE_RADIUS;
	}
	
	@Override
	protected final void trackCustomProperties(GameObject gameObject, int frameDelta) {
		// The cast needs the tracked object to be a Bullet; any other type throws
		// ClassCastException.
		Bullet bullet = (Bullet)gameObject;
		m_source = bullet.getSource();
		m_ttl = bullet.getTtl() - frameDelta;
	}
	
	public final int getSource() {
		return m_source;
	}

	public final void setSource(Ship ship, Saucer saucer) {
		// can only set source for previously unknown source!
		if(m_source == UNKNOWN) {
			if(saucer == null) {
				m_source = FRIENDLY;
			} else if(ship == null) {
				m_source = HOSTILE;
			} else if(getLocation().distance(ship.getLocation()) < getLocation().distance(saucer.getLocation())) {
				m_source = FRIENDLY;
			} else {
				m_source = HOSTILE;
			}
		}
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
		value.append(" source=");
		switch(m_source) {
		case UNKNOWN: value.append("UNKNOWN"); break;
		case FRIENDLY: value.append("FRIENDLY"); break;
		case HOSTILE: value.append("HOSTILE"); break;
		default: value.append(m_source);
		}
		value.append(" ttl=");
		value.append(m_ttl);
		value.append("]");
		return value.toString();
	}
}
