package de.velsavan.asteroids.bot.sittingduck;

import de.velsavan.asteroids.game.objects.AngleByteRange;

/**
 * Ein geplanter Schuss: wann unter welchem Winkel geschossen wird und wann er welches Ziel trifft.
 */
public class Move {

    /** Inverses von 3 modulo 256 (3 * 171 = 513 = 2 * 256 + 1). */
    private static final int INVERSE_STEP = 171;

    private final int m_shotFrameNo;
    private final int m_impactFrameNo;
    private final int m_angle;
    private final int m_targetId;
    private final int m_targetSize;
    private final int m_shotDistance;
    private final int m_collisionFrameNo;

    /**
     * C'tor.
     * 
     * @param shotFrameNo Frame des Abschusses
     * @param impactFrameNo Frame des Einschlags
     * @param angle Schusswinkel (Winkelbyte)
     * @param targetId ID des Ziels
     * @param targetSize quadrierter Radius des Ziels
     * @param shotDistance quadrierter Abstand des Schusses zum Zielmittelpunkt beim Einschlag
     * @param collisionFrameNo Frame, in dem das Ziel mit dem Schiff kollidiert
     */
    public Move(int shotFrameNo, int impactFrameNo, int angle, int targetId, int targetSize, int shotDistance,
        int collisionFrameNo) {
        m_shotFrameNo = shotFrameNo;
        m_impactFrameNo = impactFrameNo;
        m_angle = angle;
        m_targetId = targetId;
        m_targetSize = targetSize;
        m_shotDistance = shotDistance;
        m_collisionFrameNo = collisionFrameNo;
    }

    /**
     * Prüft, ob das Schiff mit Drehungen um 3 Einheiten je Frame (links, rechts oder keine) vom Winkel
     * angleFrom zum Frame timeFrom den Winkel angleTo zum Frame timeTo erreichen kann.
     * 
     * @param timeFrom Startframe
     * @param angleFrom Startwinkel (0..255)
     * @param timeTo Zielframe
     * @param angleTo Zielwinkel (0..255)
     * @return {@code true}, wenn der Zielwinkel rechtzeitig erreichbar ist
     */
    public static boolean isReachableFrom(int timeFrom, int angleFrom, int timeTo, int angleTo) {
        int frames = timeTo - timeFrom;
        // Anzahl Linksdrehungen modulo 256, die genau auf den Zielwinkel führt
        int leftSteps = ((angleTo - angleFrom) * INVERSE_STEP) & (AngleByteRange.ANGLE_BYTE_VALUE_COUNT - 1);
        int rightSteps = AngleByteRange.ANGLE_BYTE_VALUE_COUNT - leftSteps;
        return frames >= 0 && (leftSteps <= frames || rightSteps <= frames);
    }

    /**
     * @return Frame des Abschusses
     */
    public final int getShotFrameNo() {
        return m_shotFrameNo;
    }

    /**
     * @return Frame des Einschlags
     */
    public final int getImpactFrameNo() {
        return m_impactFrameNo;
    }

    /**
     * @return Schusswinkel (Winkelbyte)
     */
    public final int getAngle() {
        return m_angle;
    }

    /**
     * @return ID des Ziels
     */
    public final int getTargetId() {
        return m_targetId;
    }

    /**
     * @return quadrierter Radius des Ziels
     */
    public final int getTargetSize() {
        return m_targetSize;
    }

    /**
     * @return quadrierter Abstand des Schusses zum Zielmittelpunkt beim Einschlag
     */
    public final int getShotDistance() {
        return m_shotDistance;
    }

    /**
     * @return Frame der Kollision des Ziels mit dem Schiff oder {@link Integer#MAX_VALUE}
     */
    public final int getCollisionFrameNo() {
        return m_collisionFrameNo;
    }
}
