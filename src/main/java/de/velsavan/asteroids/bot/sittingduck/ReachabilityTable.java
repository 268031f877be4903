package de.velsavan.asteroids.bot.sittingduck;

import de.velsavan.asteroids.game.objects.AngleByteRange;

/**
 * Nachschlagetabelle für Winkel-Übergänge.
 */
public class ReachabilityTable {

    private final int m_tableSize;
    private final boolean[][][] m_table;

    public ReachabilityTable(int size) {
        m_tableSize = size;
        m_table = createTable(size, AngleByteRange.ANGLE_BYTE_VALUE_COUNT);
    }

    /**
     * Tabelle neu erstellen und mit Inhalten belegen.
     * 
     * @param size Anzahl der Stacks, als Obermenge von frameDiff
     * @param angleCount Anzahl der Winkel
     * @return Die 3D Boolean-Tabelle
     */
    private boolean[][][] createTable(int size, int angleCount) {
        // Index size + frameDiff spans 0..2size, the loop fills frameDiff -size..size.
        boolean[][][] result = new boolean[size * 2 + 1][angleCount][angleCount];
        for (int frameDiff = -size; frameDiff <= size; ++frameDiff) {
            for (int fromAngle = 0; fromAngle < angleCount; ++fromAngle) {
                for (int toAngle = 0; toAngle < angleCount; ++toAngle) {
                    result[size + frameDiff][fromAngle][toAngle] =
                        Move.isReachableFrom(0, fromAngle, frameDiff, toAngle);
                }
            }
        }
        return result;
    }

    public final boolean isReachableFrom(int timeFrom, int angleFrom, int timeTo, int angleTo) {
        // timeTo - timeFrom must lie in [-size, size] and angles in 0..255, otherwise the array
        // access throws.
        int frameDiff = m_tableSize + timeTo - timeFrom;
        return m_table[frameDiff][angleFrom][angleTo];
    }

    public boolean isReachableFrom(Move origin, Move target) {
        return isReachableFrom(origin.getShotFrameNo(), origin.getAngle(), target.getShotFrameNo(), target.getAngle());
    }
}
