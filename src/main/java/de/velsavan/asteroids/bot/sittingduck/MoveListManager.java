package de.velsavan.asteroids.bot.sittingduck;

import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Planer für die Schussfolge. Läuft in einem eigenen Thread, verbindet {@link MoveTable},
 * {@link ReachabilityTable} und die verfolgten Schüsse und veröffentlicht nach jedem Spielstatus eine
 * neue Zugliste.
 */
public class MoveListManager implements Runnable {

    /** Anzahl der vorausgeplanten Frames (eine halbe Drehung und die Lebensdauer eines Schusses). */
    private static final int TABLE_SIZE = 64;

    /** Zwischen zwei Schüssen muss der Feuerknopf einen Frame losgelassen werden. */
    private static final int MIN_SHOT_DISTANCE = 2;

    /** Sortierung nach Abschusszeitpunkt */
    private static final Comparator<Move> SHOT_FRAME_COMPARATOR = new Comparator<Move>() {
        @Override
        public int compare(Move m1, Move m2) {
            return m1.getShotFrameNo() - m2.getShotFrameNo();
        }
    };

    private final MoveTable m_moveTable = new MoveTable(TABLE_SIZE);
    private final ReachabilityTable m_reachabilityTable = new ReachabilityTable(TABLE_SIZE);

    /** Fliegende und angekündigte Schüsse (geschützt durch this) */
    private final List<TrackedShot> m_trackedShots = new ArrayList<TrackedShot>();

    /** Zuletzt berechnete Zugliste (geschützt durch this) */
    private List<Move> m_moves = new ArrayList<Move>();

    /** Neuester noch nicht bearbeiteter Spielstatus (geschützt durch this) */
    private GameStatus m_newestStatus;

    /**
     * Nimmt den neuesten Spielstatus entgegen und weckt den Planer.
     * 
     * @param event Ereignis mit dem Spielstatus
     */
    public final synchronized void gameStatusUpdated(GameStatusEvent event) {
        m_newestStatus = event.getGameStatus();
        notifyAll();
    }

    /**
     * Planungsschleife: immer den neuesten Status nehmen, Zugliste berechnen, veröffentlichen.
     */
    @Override
    public final void run() {
        try {
            while (true) {
                GameStatus gs;
                synchronized (this) {
                    while (m_newestStatus == null) {
                        wait();
                    }
                    gs = m_newestStatus;
                    m_newestStatus = null;
                }
                List<Move> moves = calculateMoves(gs);
                synchronized (this) {
                    m_moves = moves;
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gibt die geplanten Züge ab frameNo in Schussreihenfolge zurück; der erste ist von (frameNo,
     * shotAngle) aus erreichbar.
     * 
     * @param frameNo Aktueller Frame
     * @param shotAngle Aktueller Schusswinkel
     * @return Neue Liste der Züge
     */
    public final synchronized List<Move> getMoves(int frameNo, int shotAngle) {
        Set<Integer> trackedTargets = getTrackedTargets(m_trackedShots);
        List<Move> result = new ArrayList<Move>();
        for (Move move : m_moves) {
            int frameOffset = move.getShotFrameNo() - frameNo;
            if (frameOffset >= 0 && frameOffset < TABLE_SIZE && !trackedTargets.contains(move.getTargetId())
                && (!result.isEmpty()
                    || m_reachabilityTable.isReachableFrom(frameNo, shotAngle, move.getShotFrameNo(), move.getAngle()))) {
                result.add(move);
            }
        }
        return result;
    }

    /**
     * Merkt sich einen abgegebenen Schuss, damit sein Ziel nicht erneut beschossen wird.
     * 
     * @param move Ausgeführter Zug
     * @param frameNo Frame des Abschusses
     */
    public final synchronized void trackShot(Move move, int frameNo) {
        m_trackedShots.add(new TrackedShot(move, frameNo - move.getShotFrameNo()));
    }

    /**
     * Berechnet die Zugliste zum Spielstatus; ohne Schiff ist sie leer.
     */
    private List<Move> calculateMoves(GameStatus gs) {
        Ship ship = gs.getShip();
        List<Move> plan = new ArrayList<Move>();
        if (ship == null) {
            m_moveTable.reset();
            return plan;
        }
        int frameNo = gs.getFrameNo();
        List<TrackedShot> shots;
        synchronized (this) {
            updateTrackedShots(gs);
            shots = new ArrayList<TrackedShot>(m_trackedShots);
        }

        // Erster möglicher Schuss; bei vollem Magazin erst, wenn der erste Schuss endet
        int tableDataStart = 1;
        if (shots.size() >= Ship.MAX_BULLETS) {
            int firstEnd = Integer.MAX_VALUE;
            for (TrackedShot shot : shots) {
                firstEnd = Math.min(firstEnd, shot.getImpactFrameNo());
            }
            tableDataStart = Math.max(tableDataStart, firstEnd - frameNo);
        }
        m_moveTable.update(gs, tableDataStart);

        // Gierig planen: jeweils den besten erreichbaren Zug auf ein noch freies Ziel
        Set<Integer> blockedTargets = getTrackedTargets(shots);
        int prevFrame = frameNo;
        int prevAngle = ship.getShotAngle();
        while (plan.size() < Ship.MAX_BULLETS - shots.size()) {
            Move best = null;
            for (int timeOffset = tableDataStart; timeOffset < m_moveTable.getTableLength(); ++timeOffset) {
                for (int angleOffset = -timeOffset; angleOffset <= timeOffset; ++angleOffset) {
                    for (Move move : m_moveTable.getMoveQueue(gs, timeOffset, angleOffset)) {
                        if (!blockedTargets.contains(move.getTargetId())
                            && (plan.isEmpty() || move.getShotFrameNo() - prevFrame >= MIN_SHOT_DISTANCE)
                            && m_reachabilityTable.isReachableFrom(prevFrame, prevAngle, move.getShotFrameNo(),
                                move.getAngle())
                            && (best == null || isBetter(move, best))) {
                            best = move;
                        }
                    }
                }
            }
            if (best == null) {
                break;
            }
            plan.add(best);
            blockedTargets.add(best.getTargetId());
            prevFrame = best.getShotFrameNo();
            prevAngle = best.getAngle();
        }
        Collections.sort(plan, SHOT_FRAME_COMPARATOR);
        return plan;
    }

    /**
     * Ziele auf Kollisionskurs zuerst, dann der früheste Einschlag.
     */
    private static boolean isBetter(Move move, Move best) {
        if (move.getCollisionFrameNo() != best.getCollisionFrameNo()) {
            return move.getCollisionFrameNo() < best.getCollisionFrameNo();
        }
        return move.getImpactFrameNo() < best.getImpactFrameNo();
    }

    /**
     * Ordnet den verfolgten Schüssen die eigenen Schüsse im Status zu. Muss unter der Sperre laufen.
     */
    private void updateTrackedShots(GameStatus gs) {
        int frameNo = gs.getFrameNo();
        List<Bullet> bullets = new ArrayList<Bullet>();
        for (Bullet bullet : gs.getBullets()) {
            if (bullet.getId() != 0 && bullet.getSource() == Bullet.FRIENDLY) {
                bullets.add(bullet);
            }
        }

        // Schüsse, deren Kugel verschwunden ist, entfernen; die übrigen Kugeln sind vergeben
        Iterator<TrackedShot> it = m_trackedShots.iterator();
        while (it.hasNext()) {
            TrackedShot shot = it.next();
            if (shot.getBulletId() != 0) {
                Bullet bullet = gs.getBulletById(shot.getBulletId());
                if (bullet == null) {
                    it.remove();
                }
                else {
                    bullets.remove(bullet);
                }
            }
        }

        // Angekündigte Schüsse bekommen die schiffsnächste freie Kugel, die nach dem Abschuss erschien
        ListIterator<TrackedShot> shotIt = m_trackedShots.listIterator();
        while (shotIt.hasNext()) {
            TrackedShot shot = shotIt.next();
            if (shot.getBulletId() == 0) {
                Bullet nearest = null;
                if (frameNo > shot.getShotFrameNo()) {
                    Point shipLocation = gs.getShip().getLocation();
                    for (Bullet bullet : bullets) {
                        if (nearest == null || bullet.getLocation().distance(shipLocation) < nearest.getLocation()
                            .distance(shipLocation)) {
                            nearest = bullet;
                        }
                    }
                }
                if (nearest != null) {
                    bullets.remove(nearest);
                    shotIt.set(new TrackedShot(shot, nearest.getId(), 0));
                }
                else if (frameNo > shot.getImpactFrameNo()) {
                    shotIt.remove();
                }
            }
        }

        // Fremde eigene Kugeln zählen als Schüsse ohne echtes Ziel
        for (Bullet bullet : bullets) {
            m_trackedShots.add(new TrackedShot(bullet.getId(), frameNo + bullet.getTtl()));
        }
    }

    /**
     * Echte Ziele der verfolgten Schüsse.
     */
    private static Set<Integer> getTrackedTargets(List<TrackedShot> shots) {
        Set<Integer> targets = new HashSet<Integer>();
        for (TrackedShot shot : shots) {
            if (!shot.hasFakeTarget()) {
                targets.add(shot.getTargetId());
            }
        }
        return targets;
    }
}
