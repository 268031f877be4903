/*
 * Models the ship as a tracked game object whose facing is kept as a range of possible angle
 * bytes, not one exact value. The constructors and trackCustomProperties set that range.
 * rotateLeft and rotateRight shift it by whole steps and intersect it with the range the view
 * direction allows, and setLastKnownShotAngle narrows it further. Every method that changes the
 * range or the correction then calls preCalculateCorrectedAngleByte, so the corrected range always
 * equals the range shifted by the correction angle. Shot angle, shot direction and bullet speed
 * are all read from that corrected range.
 */
package de.velsavan.asteroids.game.objects;

import de.velsavan.asteroids.game.field.Point;

import java.util.HashMap;
import java.util.Map;

public class Ship extends GameObject
{
    /**
     * Never reassigned after construction; a ship built from a previous one shares the same Point
     * object.
     */
    private Point m_viewDirection;
    /**
     * The range of angle bytes still consistent with what has been observed, plus the same range
     * shifted by m_correctionAngle; the second is a cache that only preCalculateCorrectedAngleByte
     * may set.
     */
    private AngleByteRange
        m_angleByte,
        m_correctedAngleByte;
    /**
     * Shift in angle-byte units applied only to the corrected range. It starts at zero, is set to
     * plus or minus one step by the correct methods, and is carried over unchanged to a successor
     * ship.
     */
    private int m_correctionAngle;
    /**
     * Maps the atan2 result of a view direction, in radians from -pi to pi, to the angle bytes
     * that share it; the ranges cover 0 to 255 around the circle, and the entry for 0 wraps from
     * 253 to 3. Lookups use exact double equality, so a view direction must yield exactly one of
     * these keys.
     */
    private static final Map<Double, AngleByteRange> ANGLE_BYTE_MAP;
    /**
     * A radius of 216, stored squared as getSquareRadius returns it.
     */
    private static final int SHIP_SQUARE_RADIUS = 216 * 216;

    public static final int MAX_BULLETS = 4;

    static {
        ANGLE_BYTE_MAP = new HashMap<Double, AngleByteRange>();
        ANGLE_BYTE_MAP.put(0.0,                  new AngleByteRange(253,   3));
        ANGLE_BYTE_MAP.put(0.0991502492198197,   new AngleByteRange(  4,   7));
        ANGLE_BYTE_MAP.put(0.19432494514023965,  new AngleByteRange(  8,  11));
        ANGLE_BYTE_MAP.put(0.2904592885742987,   new AngleByteRange( 12,  15));
        ANGLE_BYTE_MAP.put(0.39117522545472644,  new AngleByteRange( 16,  19));
        ANGLE_BYTE_MAP.put(0.48689923181126904,  new AngleByteRange( 20,  23));
        ANGLE_BYTE_MAP.put(0.589443524740529,    new AngleByteRange( 24,  27));
        ANGLE_BYTE_MAP.put(0.6860948744267478,   new AngleByteRange( 28,  31));
        ANGLE_BYTE_MAP.put(0.7853981633974483,   new AngleByteRange( 32,  35));
        ANGLE_BYTE_MAP.put(0.8847014523681488,   new AngleByteRange( 36,  39));
        ANGLE_BYTE_MAP.put(0.9813528020543676,   new AngleByteRange( 40,  43));
        ANGLE_BYTE_MAP.put(1.0838970949836275,   new AngleByteRange( 44,  47));
        ANGLE_BYTE_MAP.put(1.17962110134017,     new AngleByteRange( 48,  51));
        ANGLE_BYTE_MAP.put(1.2803370382205979,   new AngleByteRange( 52,  55));
        ANGLE_BYTE_MAP.put(1.376471381654657,    new AngleByteRange( 56,  59));
        ANGLE_BYTE_MAP.put(1.4716460775750768,   new AngleByteRange( 60,  63));
        ANGLE_BYTE_MAP.put(1.5707963267948966,   new AngleByteRange( 64,  64));
        ANGLE_BYTE_MAP.put(1.6699465760147165,   new AngleByteRange( 65,  68));
        ANGLE_BYTE_MAP.put(1.7651212719351363,   new AngleByteRange( 69,  72));
        ANGLE_BYTE_MAP.put(1.8612556153691955,   new AngleByteRange( 73,  76));
        ANGLE_BYTE_MAP.put(1.9619715522496233,   new AngleByteRange( 77,  80));
        ANGLE_BYTE_MAP.put(2.0576955586061656,   new AngleByteRange( 81,  84));
        ANGLE_BYTE_MAP.put(2.1602398515354255,   new AngleByteRange( 85,  88));
        ANGLE_BYTE_MAP.put(2.256891201221644,    new AngleByteRange( 89,  92));
        ANGLE_BYTE_MAP.put(2.356194490192345,    new AngleByteRange( 93,  96));
        ANGLE_BYTE_MAP.put(2.4554977791630455,   new AngleByteRange( 97, 100));
        ANGLE_BYTE_MAP.put(2.552149128849264,    new AngleByteRange(101, 104));
        ANGLE_BYTE_MAP.put(2.654693421778524,    new AngleByteRange(105, 108));
        ANGLE_BYTE_MAP.put(2.7504174281350666,   new AngleByteRange(109, 112));
        ANGLE_BYTE_MAP.put(2.8511333650154946,   new AngleByteRange(113, 116));
        ANGLE_BYTE_MAP.put(2.9472677084495538,   new AngleByteRange(117, 120));
        ANGLE_BYTE_MAP.put(3.0424424043699734,   new AngleByteRange(121, 124));
        ANGLE_BYTE_MAP.put(3.141592653589793,    new AngleByteRange(125, 131));
        ANGLE_BYTE_MAP.put(-3.0424424043699734,  new AngleByteRange(132, 135));
        ANGLE_BYTE_MAP.put(-2.9472677084495538,  new AngleByteRange(136, 139));
        ANGLE_BYTE_MAP.put(-2.8511333650154946,  new AngleByteRange(140, 143));
        ANGLE_BYTE_MAP.put(-2.7504174281350666,  new AngleByteRange(144, 147));
        ANGLE_BYTE_MAP.put(-2.654693421778524,   new AngleByteRange(148, 151));
        ANGLE_BYTE_MAP.put(-2.552149128849264,   new AngleByteRange(152, 155));
        ANGLE_BYTE_MAP.put(-2.4554977791630455,  new AngleByteRange(156, 159));
        ANGLE_BYTE_MAP.put(-2.356194490192345,   new AngleByteRange(160, 163));
        ANGLE_BYTE_MAP.put(-2.256891201221644,   new AngleByteRange(164, 167));
        ANGLE_BYTE_MAP.put(-2.1602398515354255,  new AngleByteRange(168, 171));
        ANGLE_BYTE_MAP.put(-2.0576955586061656,  new AngleByteRange(172, 175));
        ANGLE_BYTE_MAP.put(-1.9619715522496233,  new AngleByteRange(176, 179));
        ANGLE_BYTE_MAP.put(-1.8612556153691955,  new AngleByteRange(180, 183));
        ANGLE_BYTE_MAP.put(-1.7651212719351363,  new AngleByteRange(184, 187));
        ANGLE_BYTE_MAP.put(-1.6699465760147165,  new AngleByteRange(188, 191));
        ANGLE_BYTE_MAP.put(-1.5707963267948966,  new AngleByteRange(192, 192));
        ANGLE_BYTE_MAP.put(-1.4716460775750768,  new AngleByteRange(193, 196));
        ANGLE_BYTE_MAP.put(-1.376471381654657,   new AngleByteRange(197, 200));
        ANGLE_BYTE_MAP.put(-1.2803370382205979,  new AngleByteRange(201, 204));
        ANGLE_BYTE_MAP.put(-1.17962110134017,    new AngleByteRange(205, 208));
        ANGLE_BYTE_MAP.put(-1.0838970949836275,  new AngleByteRange(209, 212));
        ANGLE_BYTE_MAP.put(-0.9813528020543676,  new AngleByteRange(213, 216));
        ANGLE_BYTE_MAP.put(-0.8847014523681488,  new AngleByteRange(217, 220));
        ANGLE_BYTE_MAP.put(-0.7853981633974483,  new AngleByteRange(221, 224));
        ANGLE_BYTE_MAP.put(-0.6860948744267478,  new AngleByteRange(225, 228));
        ANGLE_BYTE_MAP.put(-0.589443524740529,   new AngleByteRange(229, 232));
        ANGLE_BYTE_MAP.put(-0.48689923181126904, new AngleByteRange(233, 236));
        ANGLE_BYTE_MAP.put(-0.39117522545472644, new AngleByteRange(237, 240));
        ANGLE_BYTE_MAP.put(-0.2904592885742987,  new AngleByteRange(241, 244));
        ANGLE_BYTE_MAP.put(-0.19432494514023965, new AngleByteRange(245, 248));
        ANGLE_BYTE_MAP.put(-0.0991502492198197,  new AngleByteRange(249, 252));
    }

    /**
     * The initial angle range is whatever the map holds for this view direction, and the
     * correction starts at zero.
     */
    public Ship(final int x, final int y, final Point viewDirection)
    {
        super(x, y);
        m_viewDirection = viewDirection;
        m_angleByte = ANGLE_BYTE_MAP.get(getViewAngle());
        m_correctionAngle = 0;
        preCalculateCorrectedAngleByte();
    }

    /**
     * Successor of lastShip after deltaFrame frames, turned by deltaAngle steps the same way
     * rotateLeft turns for positive values; unlike the rotate methods, it does not intersect with
     * the view-direction range.
     */
    public Ship(final Ship lastShip, final int deltaFrame, final int deltaAngle)
    {
        super(lastShip, deltaFrame);
        m_viewDirection = lastShip.m_viewDirection;
        m_angleByte = lastShip.m_angleByte.addAngle(AngleByteRange.ANGLE_BYTE_STEP_SIZE * deltaAngle);
        m_correctionAngle = lastShip.m_correctionAngle;
        preCalculateCorrectedAngleByte();
    }

    /**
     * Must run after every change to m_angleByte or m_correctionAngle, or getShotAngle and
     * getShotDirection would keep using the old range.
     */
    private void preCalculateCorrectedAngleByte()
    {
        m_correctedAngleByte = m_angleByte.addAngle(m_correctionAngle);
    }

    @Override
    protected final void trackCustomProperties(final GameObject expectedObject, final int deltaFrame)
    {
        // expectedObject has to be a Ship, or the cast throws ClassCastException.
        m_angleByte = ((Ship) expectedObject).m_angleByte;
        preCalculateCorrectedAngleByte();
    }

    @Override
    protected int getPrecision()
    {
        return 1;
    }

    /**
     * With zero here, ApproximateMatchStrategy.satisfiesPrecondition accepts only a candidate at
     * exactly the same location, whatever deltaFrame is.
     */
    @Override
    public final int getMaxFrameDist()
    {
        return 0;
    }

    @Override
    public int getSquareRadius()
    {
        return SHIP_SQUARE_RADIUS;
    }

    /**
     * Turns the range by angle steps, then intersects it with the map entry for the current view
     * direction, so the range never leaves the bytes that direction allows; the view direction
     * itself stays unchanged.
     */
    public final void rotateLeft(int angle)
    {
        m_angleByte = m_angleByte.addAngle(AngleByteRange.ANGLE_BYTE_STEP_SIZE * angle);

        // die x-y Bereiche des Schuss und der Blickrichtung muessen uebereinstimmen
        m_angleByte = m_angleByte.intersect(ANGLE_BYTE_MAP.get(getViewAngle()));
        preCalculateCorrectedAngleByte();
    }

    /**
     * Same as rotateLeft but adds a negative multiple of the step size.
     */
    public final void rotateRight(final int angle)
    {
        m_angleByte = m_angleByte.addAngle(-AngleByteRange.ANGLE_BYTE_STEP_SIZE * angle);

        // die x-y Bereiche des Schuss und der Blickrichtung muessen uebereinstimmen
        m_angleByte = m_angleByte.intersect(ANGLE_BYTE_MAP.get(getViewAngle()));
        preCalculateCorrectedAngleByte();
    }

    /**
     * Sets rather than adds the correction, so repeated calls leave it at one step; only the shot
     * angle changes, not getAngleByte.
     */
    public final void correctLeft()
    {
        m_correctionAngle = AngleByteRange.ANGLE_BYTE_STEP_SIZE;
        preCalculateCorrectedAngleByte();
    }

    /**
     * Replaces any earlier correction with one negative step.
     */
    public final void correctRight()
    {
        m_correctionAngle = -AngleByteRange.ANGLE_BYTE_STEP_SIZE;
        preCalculateCorrectedAngleByte();
    }

    /**
     * Narrows the uncorrected range to the bytes it shares with angleByte; the correction is
     * applied to the result afterwards.
     */
    public final void setLastKnownShotAngle(final AngleByteRange angleByte)
    {
        // update der bereich des Schusses, er muss mit angleByte uebereinstimmen
        m_angleByte = m_angleByte.intersect(angleByte);
        preCalculateCorrectedAngleByte();
    }

    public final AngleByteRange getAngleByte()
    {
        return m_angleByte;
    }

    /**
     * Example: desired angle 70 and shot angle 64 pass 6 to Point.normalize along with the count
     * of angle byte values.
     */
    public final int getRequiredSteps(final int desiredAngle)
    {
        return Point.normalize(desiredAngle - getShotAngle(), AngleByteRange.ANGLE_BYTE_VALUE_COUNT);
    }

    /**
     * atan2 returns a value from -pi to pi, which is the key form ANGLE_BYTE_MAP uses.
     */
    public final double getViewAngle()
    {
        return Math.atan2(m_viewDirection.getY(), m_viewDirection.getX());
    }

    /**
     * Reads the corrected range, so correctLeft or correctRight change this value even when
     * m_angleByte does not.
     */
    public final int getShotAngle()
    {
        return m_correctedAngleByte.getAngle();
    }

    /**
     * Turns the shot angle into radians at 128 bytes per pi, builds a vector of length 127 at that
     * angle, halves it, adds it to getDirection() and clamps each axis.
     */
    public final Point getShotDirection()
    {
        // Das Schiff emittiert den Schuss nicht im Lot der x y Komponenten seiner Blickrichtung.
        // Es korrigiert den Winkel seiner Blickrichtung um correctionAngle.

        final double shotAngle = Math.PI * getShotAngle() / 128;
        final Point shooter = getDirection();

        // Example: shot angle 64 gives pi/2, so y is 127 and x is 0, which halve to 63 and 0. A
        // component of -127 halves to -64, because >> rounds toward negative infinity.
        final int shotYComponent = (int) Math.round(127 * Math.sin(shotAngle)) ,
                  shotXComponent = (int) Math.round(127 * Math.cos(shotAngle)),
                  shotXFloor     = shotXComponent >> 1,
                  shotYFloor     = shotYComponent >> 1;
        int shotDirectionX = shooter.getX() + shotXFloor,
                shotDirectionY = shooter.getY() + shotYFloor;

        // clamp auf [-111, 111]
        if (shotDirectionX >  111) shotDirectionX =  111;
        if (shotDirectionX < -111) shotDirectionX = -111;
        if (shotDirectionY >  111) shotDirectionY =  111;
        if (shotDirectionY < -111) shotDirectionY = -111;

        return new Point(shotDirectionX, shotDirectionY);
    }

    /**
     * Length of the clamped shot direction, so it depends on getDirection() as well as the shot
     * angle.
     */
    public final double getBulletSpeed()
    {
        return getShotDirection().length();
    }

    public final Point getViewDirection()
    {
        return m_viewDirection;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[id=").append(getId());
        builder.append(" x=").append(getRelativeLocation().getX());
        builder.append(" y=").append(getRelativeLocation().getY());
        builder.append(" vx=").append(m_viewDirection.getX());
        builder.append(" vy=").append(m_viewDirection.getY());
        builder.append("]");
        return builder.toString();
    }
}
