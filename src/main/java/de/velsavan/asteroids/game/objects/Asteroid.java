package de.velsavan.asteroids.game.objects;

import org.apache.log4j.Logger;

public class Asteroid extends ScaleableGameObject implements ITypeableGameObject {
	
	private static final Logger LOGGER = Logger.getLogger(Asteroid.class);

	// scale factors of the asteroid sizes
	private static final int LARGE_ASTEROID = 0x0;
	private static final int MIDDLE_ASTEROID = 0xf;
	private static final int SMALL_ASTEROID = 0xe;
	
	private static final int MAX_ASTEROID_FRAME_DIST = 288*8;

	public static final int LARGE_ASTEROID_SQUARE_RADIUS = 78400;
	public static final int MIDDLE_ASTEROID_SQUARE_RADIUS = 16384;
	public static final int SMALL_ASTEROID_SQUARE_RADIUS = 4096;
	
	// asteroid type, used to differentiate between different asteroid shapes
	private int m_type;
	
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;

	/**
	 * Creates a new asteroid.
	 * @param x x-coordinate of the asteroid
	 * @param y y-coordinate of the asteroid
	 * @param size the asteroid's size
	 * @param type the asteroid's type
	 */
	public Asteroid(int x, int y, int size, int type) {
		super(x, y, size);
		m_type = type;
	}
	
	/**
	 * Creates a new asteroid by projecting <code>asteroid</code>'s position for the given amount of <code>frames</code> 
	 * and copying the other relevant attributes from <code>asteroid</code>.
	 * @param asteroid asteroid to project from
	 * @param frames projection range
	 */
	public Asteroid(Asteroid asteroid, int frames) {
		super(asteroid, frames);
		m_type = asteroid.m_type;
	}

	@Override
	protected final int getPrecision() {
		return 8;
	}

	@Override
	public final int getMaxFrameDist() {
		return MAX_ASTEROID_FRAME_DIST;
	}
	
	@Override
	public final int getSquareRadius() {
		
		int scaleFactor = getScaleFactor();
		
		int squareRadius;
		
		// TODO: find better abstraction for this
		//       anti-pattern!
		// correct square-radius based on asteroid scale factor
		switch(scaleFactor) {
		
		case LARGE_ASTEROID: squareRadius = LARGE_ASTEROID_SQUARE_RADIUS; break;
		case MIDDLE_ASTEROID: squareRadius = MIDDLE_ASTEROID_SQUARE_RADIUS; break;
		case SMALL_ASTEROID: squareRadius = SMALL_ASTEROID_SQUARE_RADIUS; break;
		default: {
			LOGGER.warn("Unable to determine correct asteroid radius for asteroid with scale factor " + scaleFactor);
			squareRadius = 0; // anti-pattern!!!
			break;
		}
		}
		
		return squareRadius;
	}
	
	/**
	 * Override for custom properties tracking. Careful, tracking is an ongoing process. Make sure all  
	 * attributes are translated with the right direction and precision.
	 */
	@Override
	protected void trackCustomProperties(GameObject gameObject, int frameDelta) {
	}

	@Override
	public final int getType() {
		return m_type;
	}
	
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder();
		string.append(this.getClass().getSimpleName());
		string.append("[id=");
		string.append(getId());
		string.append(" x=");
		string.append(getRelativeLocation().getX());
		string.append(" y=");
		string.append(getRelativeLocation().getY());
		string.append(" size=");
		string.append(getScaleFactor());
		string.append(" type=");
		string.append(getType());
		string.append("]");
		return string.toString();
	}

}
