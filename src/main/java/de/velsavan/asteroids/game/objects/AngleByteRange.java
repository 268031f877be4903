package de.velsavan.asteroids.game.objects;

import de.velsavan.asteroids.game.field.Point;

import org.apache.log4j.Logger;

/**
 * 
 * Holds an interval of possible byte angles. 
 * 
 */
public class AngleByteRange {
	
	private static final Logger LOGGER = Logger.getLogger(AngleByteRange.class);
	
	public static final int ANGLE_BYTE_VALUE_COUNT = 256;
	public static final int ANGLE_BYTE_STEP_SIZE = 3;
	
	// widest range accepted before the synchronisation is considered lost
	private static final int MAX_RANGE = 2*ANGLE_BYTE_STEP_SIZE + 1; 
	
	private final int m_lowByte;
	private final int m_highByte;
	private final int m_middleByte;

	/**
	 * Creates an interval range with the given bounds
	 * @param lowByte lower bound of the range
	 * @param highByte upper bound of the range
	 */
	public AngleByteRange(int lowByte, int highByte) {
		super();
		
		m_lowByte = lowByte;
		m_highByte = highByte;
		m_middleByte = (m_lowByte + ((ANGLE_BYTE_VALUE_COUNT + m_highByte - m_lowByte)%ANGLE_BYTE_VALUE_COUNT >> 1)) & 0xff;
	}

	public final int getAngle() {
		return m_middleByte;
	}

	public final AngleByteRange addAngle(int angleByteDelta) {
		int lowByte = ((m_lowByte + angleByteDelta) & 0xff);
		int highByte = ((m_highByte + angleByteDelta) & 0xff);
		
		return new AngleByteRange(lowByte, highByte);
	}
	
	/**
	 * Intersects this and the given range. The result is a range with the bigger lower bound and the smaller upper bound.
	 * @param range the range to intersect with
	 * @return the range intersection
	 */
	public final AngleByteRange intersect(AngleByteRange range) {
		
		int newLowByte;
		int newHighByte;
		
		int lowDelta = Point.normalize((range.m_lowByte - m_lowByte), ANGLE_BYTE_VALUE_COUNT); 
		if(lowDelta > 0) {
			newLowByte = range.m_lowByte;
		} else {
			newLowByte = m_lowByte;
		}
		
		int highDelta = Point.normalize((range.m_highByte - m_highByte), ANGLE_BYTE_VALUE_COUNT); 
		if(highDelta < 0) {
			newHighByte = range.m_highByte;
		} else {
			newHighByte = m_highByte;
		}
		
		int rangeSize = (ANGLE_BYTE_VALUE_COUNT + newHighByte - newLowByte) % ANGLE_BYTE_VALUE_COUNT; 
		
		// the difference between the two bytes grew out of all proportions - fall back to the given range
		if(rangeSize > MAX_RANGE) {
			LOGGER.warn("Angle byte synchronisation lost! Resetting.");
			newLowByte = range.m_lowByte;
			newHighByte = range.m_highByte;
		} else if(LOGGER.isDebugEnabled() && (newLowByte != newHighByte)) {
			StringBuilder message = new StringBuilder();
			message.append("Intesect resulted in a range [lowByte=");
			message.append(newLowByte);
			message.append(" highByte=");
			message.append(newHighByte);
			message.append("]");
			LOGGER.debug(message.toString());
		}
		
		return new AngleByteRange(newLowByte, newHighByte);
	}

	@Override
	public String toString() {
		StringBuilder value = new StringBuilder();
		value.append(this.getClass().getSimpleName());
		value.append("[");
		value.append(m_lowByte);
		value.append(":");
		value.append(m_highByte);
		value.append("]");
		return value.toString();
	}
}
