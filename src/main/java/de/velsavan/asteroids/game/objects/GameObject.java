package de.velsavan.asteroids.game.objects;

import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.field.Screen;

public abstract class GameObject implements ITrackableGameObject, Comparable<GameObject> {

	public static final int UNTRACKED = 0;

	// bit patterns of the maximum deltas, indexed by the sub-pixel part of the average delta
	private static final int[] MOTION_SIGNATURES = new int[] {
		0xff, // 0 -> 1111 1111
		0x80, // 1 -> 1000 0000
		0x88, // 2 -> 1000 1000
		0xa4, // 3 -> 1010 0100
		0xaa, // 4 -> 1010 1010
		0xda, // 5 -> 1101 1010
		0xee, // 6 -> 1110 1110
		0xfe, // 7 -> 1111 1110
	};

	private static int nextId = 1; 

	private int m_id;

	// estimated location in sub-pixel coordinates
	private Point m_location; 

	// location relative to a reference point (e.g. the ship)
	private Point m_relativeLocation;

	// location as read from the screen at the last tracking
	private Point m_screenLocation;
	private Point m_direction;

	// number of deltas tracked
	private int m_deltaCount; 
	
	// pointer to the next place to store a delta
	private int m_nextDeltaPtr; 

	// delta value array (x-coordinate)
	private int[] m_deltaValuesX; 

	// delta value array (y-coordinate)
	private int[] m_deltaValuesY; 

	protected abstract int getPrecision();

	public abstract int getMaxFrameDist();

	public abstract int getSquareRadius();

	public GameObject(int x, int y) {
		m_id = UNTRACKED;
		m_screenLocation = new Point(x*Screen.INTERNAL_PRECISION, y*Screen.INTERNAL_PRECISION, true);
		m_location = m_screenLocation;
		m_relativeLocation = m_location;
		m_direction = new Point(0, 0);
		m_deltaValuesX = new int[getPrecision()];
		m_deltaValuesY = new int[getPrecision()];	
		m_deltaCount = 0;
		m_nextDeltaPtr = 0;
	}

	public GameObject(GameObject object, int frames) {
		m_id = object.m_id;
		m_screenLocation = object.m_screenLocation;
		m_location = object.project(frames);
		m_relativeLocation = object.relativeProject(frames);
		m_direction = object.m_direction;
		
		m_deltaValuesX = new int[getPrecision()];
		System.arraycopy(object.m_deltaValuesX, 0, m_deltaValuesX, 0, getPrecision());
		
		m_deltaValuesY = new int[getPrecision()];
		System.arraycopy(object.m_deltaValuesY, 0, m_deltaValuesY, 0, getPrecision());

		m_deltaCount = object.m_deltaCount;
		m_nextDeltaPtr = object.m_nextDeltaPtr;
	}

	@Override
	public final void track(GameObject current, int frames) {
		trackId(current);
		trackMovement(current, frames);
		trackCustomProperties(current, frames);
	}

	private void trackId(GameObject current) {
		
		m_id = current.getId();
		
		// assign an id if not already done
		if(m_id == UNTRACKED) {
			m_id = getNextId();
		}
	}

	private synchronized static int getNextId() {
		return nextId++;
	}

	private void trackMovement(GameObject current, int frames) {
		
		m_nextDeltaPtr = current.m_nextDeltaPtr;
		m_deltaCount = current.m_deltaCount;
		
		System.arraycopy(current.m_deltaValuesX, 0, m_deltaValuesX, 0, getPrecision());
		System.arraycopy(current.m_deltaValuesY, 0, m_deltaValuesY, 0, getPrecision());

		// screen tracking
		Point screenDelta = current.m_screenLocation.delta(m_screenLocation);

		if(frames > 1) {
		
			// with a full history only the pointer is advanced, otherwise the delta is spread over the frames
			if(m_deltaCount == getPrecision()) {
				m_nextDeltaPtr = (m_nextDeltaPtr + frames)%getPrecision();
			} else {
				double deltaCollectorX = screenDelta.getX()/(double)(frames);
				double deltaCollectorY = screenDelta.getY()/(double)(frames);
				double deltaOverflowX = 0d;
				double deltaOverflowY = 0d;
				int frameLimit = (frames-1)%getPrecision() + 1;
				for(int i = 0; i < frameLimit; i++) {
					// distribute the delta evenly over the skipped frames
					m_deltaValuesX[m_nextDeltaPtr] = (int)(Math.floor(deltaOverflowX + deltaCollectorX) - Math.floor(deltaOverflowX));
					m_deltaValuesY[m_nextDeltaPtr] = (int)(Math.floor(deltaOverflowY + deltaCollectorY) - Math.floor(deltaOverflowY));
					m_nextDeltaPtr = (m_nextDeltaPtr+1)%getPrecision();
					deltaOverflowX += deltaCollectorX;
					deltaOverflowY += deltaCollectorY;
					if(m_deltaCount < getPrecision()) {
						m_deltaCount++;
					}
				}
			}
		} else {
			m_deltaValuesX[m_nextDeltaPtr] = screenDelta.getX();
			m_deltaValuesY[m_nextDeltaPtr] = screenDelta.getY();
			m_nextDeltaPtr = (m_nextDeltaPtr+1)%getPrecision();
			if(m_deltaCount < getPrecision()) {
				m_deltaCount++;
			}
		}

		// location rebuild
		int remainderX = getSubPixelRemainder(m_deltaValuesX, m_deltaCount, m_nextDeltaPtr);
		int remainderY = getSubPixelRemainder(m_deltaValuesY, m_deltaCount, m_nextDeltaPtr);
		
		m_location = new Point(m_screenLocation.getX()+remainderX, m_screenLocation.getY()+remainderY);

		// direction calculation
		m_direction = calculateDirection();
	}
	
	/**
	 * Override for custom properties tracking. Careful, tracking is an ongoing process. Make sure all  
	 * attributes are translated with the right direction and precision.
	 */
	protected abstract void trackCustomProperties(GameObject current, int frames);

	// sub-pixel remainder lookup: matches the pattern of maximum deltas against the motion signatures
	private int getSubPixelRemainder(int[] deltaValues, int deltaCount, int ptr) {
		
		int remainder = 0; // not moving is the safe default
		
		// determine maximum of moves
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int i = 0; i < deltaCount; i++) {
			int value = Math.abs(deltaValues[i]);
			if(value < min) min = value;
			if(value > max) max = value;
			
		}

		// mark maximum of moves
		int maxMask = 0;
		for(int i = 0; i < deltaCount; i++) {
			if(Math.abs(deltaValues[i]) == max) {
				maxMask |= 1 << i;
			}
		}
		
		int resolution = getAverageDeltaValue(deltaValues, deltaCount);

		int signature = MOTION_SIGNATURES[Math.abs(resolution)%8];
		
		// find motion signature
		for(int start = 0; start < deltaCount; start++) {
			int shift = (maxMask << start)&0xff | (maxMask >> (8-start));
			if(shift == signature) {
				
				remainder = ((ptr + start)%deltaCount * resolution) %8;
				
				break;
			}
		}

		return remainder;
	}

	// update direction of objects
	private Point calculateDirection() {
		Point direction;
		if(m_deltaCount > 0) {
			int deltaX = getAverageDeltaValue(m_deltaValuesX, m_deltaCount);
			int deltaY = getAverageDeltaValue(m_deltaValuesY, m_deltaCount);
			direction = new Point(deltaX, deltaY);
		} else {
			direction = new Point(0, 0);
		}
		return direction;
	}
	
	private int getAverageDeltaValue(int[] deltaValues, int deltaCount) {
		int sum = 0;
		for(int s = 0; s < deltaCount; s++) {
			sum += deltaValues[s];
		}
		return sum/deltaCount;
	}

	// Get the projected position after the given number of frames
	public final Point project(int frames) {
		return new Point(m_location.getX() + frames*m_direction.getX(), 
				m_location.getY() + frames*m_direction.getY(),
				true);
	}

	// Get the relative projected position after the given number of frames
	public final Point relativeProject(int frames) {
		return new Point(m_relativeLocation.getX() + frames*m_direction.getX(), 
				m_relativeLocation.getY() + frames*m_direction.getY(),
				true);
	}

	public final boolean isDirectionReliable() {
		return m_deltaCount == getPrecision();
	}

	// get the tracking id of the object
	public final int getId() {
		return m_id;
	}

	public final Point getLocation() {
		return m_location;
	}

	public final Point getRelativeLocation() {
		return m_relativeLocation;
	}
	
	// set the relative position to point (e.g. of the ship)
	public final void setLocationRelativeTo(Point point) {
		m_relativeLocation = point.delta(m_location);
	}

	// Get the object's direction
	// TODO: GameObjects as data records - make them immutable! 
	public final Point getDirection() {
		return m_direction;
	}

	@Override
	public int compareTo(GameObject o) {
		return m_id - o.getId();
	}

	@Override
	public String toString() {
		StringBuilder value = new StringBuilder();
		value.append(this.getClass().getSimpleName());
		value.append("[id=");
		value.append(getId());
		value.append(" x=");
		value.append(m_relativeLocation.getX());
		value.append(" y=");
		value.append(m_relativeLocation.getY());
		value.append("]");
		return value.toString();
	}
}
