package de.velsavan.asteroids.game.objects;

import org.apache.log4j.Logger;

public class Saucer extends ScaleableGameObject {
	
	private static final Logger LOGGER = Logger.getLogger(Saucer.class);

	// large saucer: <scaleFactor> == 15 
	// small saucer: <scaleFactor> == 14 
	public final static int LARGE_SAUCER = 0xf; 
	public final static int SMALL_SAUCER = 0xe;
	
	private static final int MAX_SAUCER_FRAME_DIST = 256;
	
	private static final int LARGE_SAUCER_SQUARE_RADIUS = 6656;
	private static final int SMALL_SAUCER_SQUARE_RADIUS = 1792;
	
	public Saucer(int x, int y, int size) {
		super(x, y, size);
	}
	
	public Saucer(Saucer saucer, int frames) {
		super(saucer, frames);
	}
	
	@Override
	protected final int getPrecision() {
		return 1;
	}

	@Override
	public final int getMaxFrameDist() {
		return MAX_SAUCER_FRAME_DIST;
	}

	@Override
	public final int getSquareRadius() {
		
		int scaleFactor = getScaleFactor();
		
		int squareRadius;
		
		// TODO: find better abstraction for this
		//       anti-pattern!
		// correct square-radius based on saucer scale factor
		switch(scaleFactor) {
		
		case SMALL_SAUCER: squareRadius = SMALL_SAUCER_SQUARE_RADIUS; break;
		case LARGE_SAUCER: squareRadius = LARGE_SAUCER_SQUARE_RADIUS; break;
		default: {
			LOGGER.warn("Unable to determine correct saucer radius for saucer with scale factor " + scaleFactor);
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

	
}
