package de.velsavan.asteroids.bot.sittingduck;

import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.field.Screen;
import de.velsavan.asteroids.game.objects.AngleByteRange;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.ScaleableGameObject;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.objects.ShotVector;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Gitterstruktur mit Futures für Schussbewegungen.
 * 
 * Waagerechte Ebene:
 * Schuss-Winkel in 3er-Schritten von 0 .. 255
 */
public class MoveTable {
    private static final Logger LOGGER = Logger.getLogger(MoveTable.class);

    /** Vorausschau-Horizont in Frames für die Kollisionsberechnung zwischen Schiff und Ziel. */
    private static final int MAX_COLLISION_LOOK_AHEAD = 2000;
    
    /**
     * Subtracted from a predicted ship collision frame so the collision is reported 3 frames
     * early.
     */
    private static final int COLLISION_SAFETY_FRAMES = 3;

    /** Obergrenze für Anzahl Berechnungen pro Frame */
    private static final int MAX_CALCULATIONS_PER_FRAME = 16384;

    /** Sortierung nach Zeitpunkt der Berührung */
    private static final Comparator<Move> MOVE_TABLE_COMPARATOR = new Comparator<Move>() {
        @Override
        public int compare(Move m1, Move m2) {
            // TreeSet treats compare() == 0 as a duplicate, so within one cell only one move per
            // target and impact frame is kept.
            int result = m1.getImpactFrameNo() - m2.getImpactFrameNo();
            if (result == 0) {
                result = m1.getTargetId() - m2.getTargetId();
            }
            return result;
        }
    };

    /** Speicherort für die vielen Move-Objekte */
    private final TreeSet<Move>[][] m_moveTable;

    /** Kollisionsframes je Ziel-ID */
    private final Map<Integer, Integer> m_collisionFrames;
    
    /** Anzahl der Stacks, die Move-Daten über die Zeit enthalten */
    private final int m_tableSize;

    /** Spielstatus des vorherigen Updates */
    private GameStatus m_prevGs;

    /** Startindex des Ringpuffers */
    private int m_tableStart;

    /** Wie viele Stacks enthalten sinnvolle Move-Daten? */
    private int m_tableLength;

    /** Ab welchem Stack-Index mit der Aktualisierung begonnen werden soll */
    private int m_tableDataStart;

    /**
     * C'tor.
     */
    public MoveTable(int size) {
        // The table holds size time slots times 256 absolute shot angles, so size * 256 TreeSets
        // are allocated once and reused as a ring buffer.
        m_tableSize = size;
        m_moveTable = createMoveTable(size);

        m_tableStart = 0;
        m_tableDataStart = 0;
        m_tableLength = 0;
        m_collisionFrames = new HashMap<Integer, Integer>();
    }

    /**
     * Tabelle mit TreeSets befüllen.
     * 
     * @param size Gewünschte Anzahl der Abschuß-Zeitpunkte
     * @return Tabelle mit TreeSets (je 256)
     */
    private TreeSet<Move>[][] createMoveTable(int size) {
        // Every cell gets its own TreeSet, and all of them share the impact-frame comparator.
        TreeSet<Move>[][] table = new TreeSet[size][AngleByteRange.ANGLE_BYTE_VALUE_COUNT];
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < AngleByteRange.ANGLE_BYTE_VALUE_COUNT; ++j) {
                table[i][j] = new TreeSet<Move>(MOVE_TABLE_COMPARATOR);
            }
        }
        return table;
    }

    /** 
     * Alles löschen.
     */
    public final void reset() {
        // Cells are not cleared here. Only the length drops to 0, and calculateCompleteFrame
        // clears each cell before it refills it.
        m_tableLength = 0;
        m_collisionFrames.clear();
    }

    /**
     * Check if ship position or rotation has changed and reset the table if so, then shift and update the table.
     * 
     * @param gs Aktueller Spielstatus
     * @param tableDataStart Erster Frame, für den Move-Daten vorliegen sollen
     */
    public final void update(GameStatus gs, int tableDataStart) {
        if (m_prevGs != null) {
            Ship prevShip = m_prevGs.getShip();
            Ship currentShip = gs.getShip();

            // prüfen, ob Schiff verschoben wurde
            if (prevShip != null) {
                // Moves are computed relative to the ship, so any change of position invalidates
                // every move and every cached collision frame.
                if (!currentShip.getLocation().equals(prevShip.getLocation())) {
                    m_tableLength = 0;
                    m_collisionFrames.clear();
                }

                // Cells are addressed by offsets from the current shot angle. If the new angle
                // cannot be reached from the old one in the elapsed frames, the stored offsets no
                // longer fit. Cached collision frames do not depend on the angle and are kept.
                boolean rotationInSync = Move.isReachableFrom(m_prevGs.getFrameNo(), prevShip.getShotAngle(), //
                    gs.getFrameNo(), currentShip.getShotAngle());
                if (!rotationInSync) {
                    LOGGER.debug("Ship rotation out of sync. Resetting move table.");
                    m_tableLength = 0;
                }
            }

            // Advancing the ring start drops the slots of frames that have passed. Example: size
            // 50, start 48, frameDiff 5 gives start 53 % 50 = 3. A frameDiff of zero or less
            // shifts nothing.
            int frameDiff = gs.getFrameNo() - m_prevGs.getFrameNo();

            // move table abschneiden, um table zu shiften
            if (frameDiff > 0) {
                m_tableStart += frameDiff;
                m_tableStart %= m_tableSize;

                m_tableDataStart -= frameDiff;
                if (m_tableDataStart < 0) {
                    m_tableDataStart = 0;
                }

                m_tableLength -= frameDiff;
                if (m_tableLength < 0) {
                    m_tableLength = 0;
                }
            }

            // wenn der angeforderte Startframe früher liegt,
            // muss der Bereich bis zum bisherigen Start nachberechnet werden
            if (tableDataStart < m_tableDataStart) {
                List<ScaleableGameObject> targetList = gs.getTargetList();
                // These rows were never filled, so they are computed fully and not merged.
                for (int tableTime = tableDataStart; tableTime < m_tableDataStart; ++tableTime) {
                    calculateCompleteFrame(gs, targetList, tableTime);
                }
                m_tableDataStart = tableDataStart;
            }

            // The incremental merge is only worth doing while rows survive. After any reset above,
            // addNewData rebuilds from row 0.
            if (m_tableLength > 0) {
                updateExistingData(gs, m_prevGs, tableDataStart);
            }
        }
        else {
            m_tableLength = 0;
            m_collisionFrames.clear();
        }
        // This runs on every update, including the first one, and tops the table up within the
        // per-frame budget.
        addNewData(gs, tableDataStart);
        m_prevGs = gs;
    }

    /**
     * The merge walks both lists in step and relies on both being sorted ascending by id.
     * Collections.sort reorders the game-status lists in place.
     */
    private void updateExistingData(GameStatus gsNew, GameStatus gsOld, int tableDataStart) {
        List<ScaleableGameObject> targetListOld = gsOld.getTargetList();
        Collections.sort(targetListOld);

        // With no old targets there is nothing to merge, so the whole table is rebuilt by
        // addNewData.
        if (targetListOld.size() == 0) {
            m_tableLength = 0;
            return;
        }

        List<ScaleableGameObject> targetListNew = gsNew.getTargetList();
        Collections.sort(targetListNew);

        int indexOld = 0;
        int indexNew = 0;

        while (indexOld < targetListOld.size() && indexNew < targetListNew.size()) {
            ScaleableGameObject objectOld = targetListOld.get(indexOld);
            ScaleableGameObject objectNew = targetListNew.get(indexNew);
            int idOld = objectOld.getId();
            int idNew = objectNew.getId();

            // ungetrackte Objekte überspringen
            if (idOld == 0) {
                indexOld++;
            }
            else if (idNew == 0) {
                indexNew++;
            }

            // wenn id gleich ist, prüfen ob Objekt Kurs geändert hat
            else if (idOld == idNew) {
                if (!objectOld.getDirection().equals(objectNew.getDirection())) {
                    // removeMoves also drops the cached collision frame, so addMoves recomputes it
                    // for the new direction.
                    removeMoves(gsNew, idOld, tableDataStart);
                    addMoves(gsNew, objectNew, tableDataStart);
                }
                indexOld++;
                indexNew++;
            }

            // wenn alte id-Reihenfolge anders als neue, Liste(n) anpassen
            else if (idOld < idNew) {
                // A smaller old id missing from the new list means that target disappeared.
                removeMoves(gsNew, idOld, tableDataStart);
                indexOld++;
            }
            else if (idNew < idOld) {
                addMoves(gsNew, objectNew, tableDataStart);
                indexNew++;
            }
        }

        // überzählige Objekte entfernen
        for (; indexOld < targetListOld.size(); ++indexOld) {
            removeMoves(gsNew, targetListOld.get(indexOld).getId(), tableDataStart);
        }

        // neue Objekte hinzufügen
        for (; indexNew < targetListNew.size(); ++indexNew) {
            ScaleableGameObject objectNew = targetListNew.get(indexNew);
            if (objectNew.getId() != 0) {
                addMoves(gsNew, objectNew, tableDataStart);
            }
        }
    }

    /**
     * Row t covers 2t+1 angles, from t steps left to t steps right of the current shot angle. Rows
     * before tableDataStart are left untouched.
     */
    private void addMoves(GameStatus gs, ScaleableGameObject target, int tableDataStart) {
        TreeSet<Move> moveQueue;
        Move move;

        for (int timeOffset = tableDataStart; timeOffset < m_tableLength; ++timeOffset) {
            for (int angleOffset = -timeOffset; angleOffset <= timeOffset; ++angleOffset) {
                move = calculateMove(gs, timeOffset, angleOffset, target);
                moveQueue = getMoveQueue(gs, timeOffset, angleOffset);

                if (move != null) {
                    moveQueue.add(move);
                }
            }
        }
    }

    /**
     * Also forgets the cached collision frame, so a target that is added again gets a fresh one.
     */
    private void removeMoves(GameStatus gs, int targetId, int tableDataStart) {
        m_collisionFrames.remove(targetId);
        
        for (int timeOffset = tableDataStart; timeOffset < m_tableLength; ++timeOffset) {
            for (int angleOffset = -timeOffset; angleOffset <= timeOffset; ++angleOffset) {
                TreeSet<Move> moveQueue = getMoveQueue(gs, timeOffset, angleOffset);
                Iterator<Move> moveIterator = moveQueue.iterator();

                while (moveIterator.hasNext()) {
                    if (moveIterator.next().getTargetId() == targetId) {
                        moveIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Add potential bullet impact positions to the move table.
     * 
     * Loop over all times, angles and targets until the table is full or the calculation budget is used up.
     * 
     * @param gs Game status
     * @param tableDataStart Ältester Frame, für den Daten vorliegen müssen
     */
    private void addNewData(GameStatus gs, int tableDataStart) {
        List<ScaleableGameObject> visibleTargetList = gs.getTargetList();

        // Sicherstellen, dass tableLength und tableDataStart nicht größer als tableSize sind
        if (m_tableLength < tableDataStart) {
            m_tableLength = tableDataStart;
            if (m_tableLength > m_tableSize) {
                m_tableLength = m_tableSize;
            }
        }
        if (m_tableLength < m_tableDataStart) {
            m_tableDataStart = m_tableLength;
        }
        else {
            m_tableDataStart = tableDataStart;
            if (m_tableDataStart > m_tableSize) {
                m_tableDataStart = m_tableSize;
            }
        }

        // Alle Bewegungsmuster vervollständigen
        int counter = 0;
        // Row t costs (2t+1) * targets calculations. Example: 10 targets, row 20 costs 410. The
        // check runs before each row, so the budget can be exceeded by one row. With no targets,
        // counter stays 0 and the table fills completely.
        while ((m_tableLength < m_tableSize) && (counter < MAX_CALCULATIONS_PER_FRAME)) {
            calculateCompleteFrame(gs, visibleTargetList, m_tableLength);
            counter += (m_tableLength * 2 + 1) * visibleTargetList.size();
            m_tableLength++;
        } // end while
    }

    /**
     * Berechne alle Winkel zur Zeit frameOffset.
     * 
     * @param gs Spielstatus, auf den sich die Bewegungen beziehen
     * @param visibleList Liste der zu berücksichtigenden Gegner
     * @param frameOffset Ereigniszeitpunkt (Abschuß)
     */
    private void calculateCompleteFrame(GameStatus gs, List<ScaleableGameObject> visibleList, int frameOffset) {
        // Clearing first removes stale moves left in this ring slot by an earlier frame.
        for (int angleOffset = -frameOffset; angleOffset <= frameOffset; ++angleOffset) {

            TreeSet<Move> moveQueue = getMoveQueue(gs, frameOffset, angleOffset);
            moveQueue.clear();

            for (ScaleableGameObject target : visibleList) {
                if (target.getId() != 0) {
                    Move m = calculateMove(gs, frameOffset, angleOffset, target);
                    if (m != null) {
                        moveQueue.add(m);
                    }
                }
            }
        }
    }

    /**
     * Berechne, ob und wenn ja wann ein Schuss unter Winkel W Hindernis H treffen wird.
     * 
     * @param gs Game status at bullet launch time
     * @param frameOffset Zeitabstand in physical frames
     * @param angleOffset Winkeloffset vom Mittelpunkt der Table
     * @param target Gegnerobjekt
     * @return Move-Objekt oder null
     */
    private Move calculateMove(GameStatus gs, int frameOffset, int angleOffset, ScaleableGameObject target) {
        Move m = null;
        // Each offset step is 3 angle units, and & 0xFF wraps into 0..255. Example: shot angle
        // 250, offset +3 gives 259 & 0xFF = 3.
        int angle = (gs.getShip().getShotAngle() + (AngleByteRange.ANGLE_BYTE_STEP_SIZE * angleOffset)) & 0xFF;
        Point f = ShotVector.TABLE[angle];

        // Relativgeschwindigkeit des Ziels gegenüber dem Schuss
        double dx = (target.getDirection().getX() - f.getX());
        double dy = (target.getDirection().getY() - f.getY());
        Point l = target.relativeProject(frameOffset);

        // Zeitpunkt der größten Annäherung
        double timeB = -((l.getX() * dx + l.getY() * dy) / (dx * dx + dy * dy));
        double timeA, squareDistA, squareDistB;

        // Positions exist only at whole frames, so the floor is tried first and the ceiling
        // second.
        if (timeB > 0) {
            // Abrunden
            double timeFloor = Math.floor(timeB);
            double pcB1 = l.getX() + timeFloor * dx;
            double pcB2 = l.getY() + timeFloor * dy;
            squareDistB = pcB1 * pcB1 + pcB2 * pcB2;

            // Ok, schon mal da?
            if (squareDistB < target.getSquareRadius()) {
                timeA = timeFloor;
                squareDistA = squareDistB;
            }

            // Verfehlt - aufrunden
            else {
                timeA = Math.ceil(timeB);
                double pcA1 = l.getX() + timeA * dx;
                double pcA2 = l.getY() + timeA * dy;
                squareDistA = pcA1 * pcA1 + pcA2 * pcA2;
                if (!(squareDistA < target.getSquareRadius())) {
                    return m;
                }
            }

            // Näherungsweise die Zeit berechnen, bis Schuss am Objekt ab-/auftaucht (top/down)
            Point b = f.delta(target.getDirection());
            double squareNorm = (b.getX() * b.getX() + b.getY() * b.getY());
            // The squared radius is widened by the bullet's squared radius, and the remaining squared
            // distance is turned into frames before closest approach.
            double toucheLen = (target.getSquareRadius() + Bullet.BULLET_SQUARE_RADIUS - squareDistA);
            double toucheTime = Math.sqrt(toucheLen / squareNorm);

            // nur Treffer vor uns und innerhalb von 70 Frames
            if (timeA - toucheTime > 0 && timeA - toucheTime < Bullet.BULLET_LIFE_TIME) {
                int shotTime = gs.getFrameNo() + frameOffset;
                // impactTime is an absolute frame number, counted from the launch frame rather
                // than from now.
                int impactTime = shotTime + (int) Math.round(timeA - toucheTime);

                // Kollisionsframe des Ziels mit dem Schiff (gecacht)
                Integer collisionTimeGuess = m_collisionFrames.get(target.getId());
                if (collisionTimeGuess == null) {
                    collisionTimeGuess = calculateCollisionFrame(gs, target);
                    m_collisionFrames.put(target.getId(), collisionTimeGuess);
                }

                // Kollision vor dem Einschlag wird ignoriert
                if (collisionTimeGuess.intValue() < impactTime) {
                    collisionTimeGuess = Integer.MAX_VALUE;
                }
                m = new Move(shotTime, impactTime, angle, target.getId(), target.getSquareRadius(), (int) squareDistA,
                    collisionTimeGuess);
            }

        } // end if timeB>0
        return m;
    }

    /**
     * Samples the target in steps of the time it needs to cross the field width or height,
     * whichever is shorter. Each sample is folded back into the field and tested by closest
     * approach. Example: velocity (4, 2) gives steps of min(2048, 3072) = 2048 and ceil(2000 /
     * 2048) + 1 = 2 samples. Returns Integer.MAX_VALUE if no contact is found.
     */
    private int calculateCollisionFrame(GameStatus gs, ScaleableGameObject target) {
        int result = Integer.MAX_VALUE;

        Ship ship = gs.getShip();
        Point vs = ship.getDirection();
        Point vt = target.getDirection();

        Point locationRelative = target.getRelativeLocation();

        double dx = vt.getX() - vs.getX();
        double dy = vt.getY() - vs.getY();
        double squareNorm = (dx * dx + dy * dy);

        double skipX = Math.abs((double) Screen.WIDTH / vt.getX());
        double skipY = Math.abs((double) Screen.HEIGHT / vt.getY());

        // den kleineren Zeitschritt verwenden
        final double timeDelta = (skipX < skipY) ? skipX : skipY;

        int probeCount = (int) Math.ceil(MAX_COLLISION_LOOK_AHEAD / timeDelta) + 1;

        for (int t1 = 0; t1 < probeCount; ++t1) {
            double l1 = locationRelative.getX();
            double l2 = locationRelative.getY();

            l1 += t1 * timeDelta * vt.getX();
            l2 += t1 * timeDelta * vt.getY();

            // Position in das Spielfeld zurückfalten
            l1 = Point.normalize(l1, Screen.WIDTH);
            l2 = Point.normalize(l2, Screen.HEIGHT);

            // If ship and target share a velocity, squareNorm is 0 and timeB is NaN or infinite,
            // so no contact is reported.
            double timeB = -((l1 * dx + l2 * dy) / squareNorm);
            double pcB1 = l1 + timeB * dx;
            double pcB2 = l2 + timeB * dy;
            double squareDistB = pcB1 * pcB1 + pcB2 * pcB2;

            // looks like ship and target come close
            if (squareDistB < target.getSquareRadius() + ship.getSquareRadius()) {

                // timeA ist näherungsweise die Zeit, die von der größten Annäherung
                // bis zur Berührung der Kreise zurückgerechnet wird.
                timeB = t1 * timeDelta + timeB;

                // Only contacts ahead in time count. A negative time means closest approach is
                // already past.
                if (timeB > 0) {
                    Point b = ship.getDirection().delta(vt);
                    double squareNorm2 = (b.getX() * b.getX() + b.getY() * b.getY());
                    double squareColLen = target.getSquareRadius() + ship.getSquareRadius() - squareDistB;
                    double timeA = Math.sqrt(squareColLen / squareNorm2);
                    int timeAs = (int) Math.ceil(timeB - timeA);

                    // This converts to an absolute frame and subtracts the safety margin.
                    result = gs.getFrameNo() + timeAs;
                    result -= COLLISION_SAFETY_FRAMES;
                    break;
                }

            } // end if found
        } // end for
        return result;
    }

    /**
     * Gibt eine Liste der Kollisionskandidaten für einen speziellen Winkel zurück.
     * 
     * @param gs Aktueller Spielstatus
     * @param offsetTime Anzahl der Frames, in der Zukunft - bzw. Index im TreeSet-Array
     * @param offsetAngle Relativer Winkel
     * @return Menge mit nach Einschlagzeitpunkt sortierten Move-Objekten
     */
    public final TreeSet<Move> getMoveQueue(GameStatus gs, int offsetTime, int offsetAngle) {
        // Time maps into the ring by start offset. Angle is absolute via the current shot angle,
        // so the same offset hits a different cell once the ship has turned.
        int timeSlot = (m_tableStart + offsetTime) % m_tableSize;
        int angle = (gs.getShip().getShotAngle() + (AngleByteRange.ANGLE_BYTE_STEP_SIZE * offsetAngle)) & 0xFF;
        return m_moveTable[timeSlot][angle];
    }
    
    public final int getTableLength() {
        return m_tableLength;
    }
}
