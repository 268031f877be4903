/*
 * Records a fired shot as a Move tied to a bullet id. One constructor copies a planned move and
 * shifts its impact frame, and another builds shots with no real target.
 */
package de.velsavan.asteroids.bot.sittingduck;

public class TrackedShot extends Move {

    /** Fortlaufende negative IDs für Schüsse ohne echtes Ziel */
    private static int nextFakeTargetId = -1;

    /** ID zum Verfolgen von Schüssen */
    private int m_bulletId;

    /**
     * All other fields are copied unchanged; for example, impact 120 with impactDiff -3 gives 117.
     */
    public TrackedShot(Move m, int bulletId, int impactDiff) {
        super(m.getShotFrameNo(), m.getImpactFrameNo() + impactDiff, m.getAngle(), m.getTargetId(), m
            .getTargetSize(), // squared Radius
            m.getShotDistance(), m.getCollisionFrameNo());
        this.m_bulletId = bulletId;
    }

    public TrackedShot(Move m, int impactDiff) {
        // Bullet id 0 is used when none is given.
        this(m, 0, impactDiff);
    }

    /** Schuss ohne echtes Ziel */
    public TrackedShot(int bulletId, int impactFrame) {
        // Shot frame and angle are 0, and the collision frame is Integer.MAX_VALUE; each such shot
        // gets its own negative target id.
        super(0, impactFrame, 0, getNextFakeTargetId(), 0, 0, Integer.MAX_VALUE);
        this.m_bulletId = bulletId;
    }

    private synchronized static int getNextFakeTargetId() {
        // Returns the value before decrementing, giving -1, -2, -3 and so on; synchronized so
        // callers never share an id.
        return nextFakeTargetId--;
    }

    public final boolean hasFakeTarget() {
        // Target id 0 also counts as fake, not just the negative ids.
        return getTargetId() <= 0;
    }

    /**
     * @return the bulletId
     */
    public final int getBulletId() {
        return m_bulletId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[shotFrameNo=");
        sb.append(getShotFrameNo());
        sb.append(" impactFrameNo=");
        sb.append(getImpactFrameNo());
        sb.append(" targetId=");
        sb.append(getTargetId());
        sb.append(" bulletId=");
        sb.append(m_bulletId);
        sb.append("]");
        return sb.toString();
    }

}
