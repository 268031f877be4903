/*
 * Tests the sitting duck planner: the turn reachability rule of Move, that MoveListManager's first
 * planned shot hits a lone asteroid and that tracking the shot blocks its target, and that
 * SittingDuck turns and then fires on the planned frame. Planning runs on another thread, so the
 * planner tests poll up to 500 times, 10 ms apart.
 */
package de.velsavan.asteroids.bot.sittingduck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.Asteroid;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.ShotVector;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.List;

import org.junit.Test;

public class SittingDuckTest {

    /** Schiff mit Winkel 0, ein großer Asteroid 1504 Einheiten darüber, über zwei Frames verfolgt. */
    private static GameStatus scenario() throws Exception {
        // The asteroid is drawn at the same place in both frames; 700 - 512 = 188 vector units,
        // and 188 * 8 gives the 1504 of the comment above.
        GameStatus first = new VectorRam(0).object(512, 700, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0).decode(null);
        return new VectorRam(1).object(512, 700, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0).decode(first);
    }

    private static GameStatusEvent event(GameStatus gs) {
        return new GameStatusEvent(SittingDuckTest.class, gs);
    }

    /** Startet einen Planer und wartet auf seine Züge zum Status. */
    private static List<Move> plan(MoveListManager manager, GameStatus gs) throws Exception {
        Thread thread = new Thread(manager);
        // The thread is a daemon because run loops until interrupted and would otherwise keep the
        // JVM alive.
        thread.setDaemon(true);
        thread.start();
        manager.gameStatusUpdated(event(gs));
        List<Move> moves = manager.getMoves(gs.getFrameNo(), gs.getShip().getShotAngle());
        for (int i = 0; i < 500 && moves.isEmpty(); i++) {
            Thread.sleep(10);
            moves = manager.getMoves(gs.getFrameNo(), gs.getShip().getShotAngle());
        }
        return moves;
    }

    @Test
    public void reachabilityFollowsThreeUnitsPerFrame() {
        // Step counts come from 171, the inverse of 3 mod 256. Angle 3 takes 1 left turn. Angle 6
        // takes 2 and fails in 1 frame. Angle 250 needs 254 left or 2 right turns. Zero frames
        // reach only the same angle, and negative frames reach nothing.
        assertTrue(Move.isReachableFrom(0, 0, 1, 3));
        assertFalse(Move.isReachableFrom(0, 0, 1, 6));
        assertTrue(Move.isReachableFrom(0, 0, 2, 250));
        assertTrue(Move.isReachableFrom(5, 10, 5, 10));
        assertFalse(Move.isReachableFrom(5, 10, 4, 10));
    }

    @Test(timeout = 20000)
    public void plannedShotHitsTheAsteroidAndItsTargetIsNotPlannedAgain() throws Exception {
        GameStatus gs = scenario();
        MoveListManager manager = new MoveListManager();
        List<Move> moves = plan(manager, gs);

        Move move = moves.get(0);
        Asteroid asteroid = gs.getAsteroid(0);
        assertEquals(asteroid.getId(), move.getTargetId());
        // Schuss und Asteroid Frame für Frame weiterrechnen
        boolean hit = false;
        // Relative to the ship, the bullet is at t times the angle's per-frame velocity, and the
        // asteroid is projected by the frames until the shot plus t.
        for (int t = 1; t <= Bullet.BULLET_LIFE_TIME && !hit; t++) {
            Point bullet = ShotVector.TABLE[move.getAngle()].multiply(t);
            Point target = asteroid.relativeProject(move.getShotFrameNo() - gs.getFrameNo() + t);
            hit = bullet.distance(target) < asteroid.getSquareRadius();
        }
        assertTrue(hit);

        manager.trackShot(move, move.getShotFrameNo());
        // The only target is now tracked, so getMoves drops every move on it.
        assertTrue(manager.getMoves(gs.getFrameNo(), 0).isEmpty());
    }

    @Test(timeout = 20000)
    public void turnsTowardTheMoveAndFiresOnItsShotFrame() throws Exception {
        GameStatus gs = scenario();
        Move move = plan(new MoveListManager(), gs).get(0);
        SittingDuck duck = new SittingDuck();
        duck.gameStatusUpdated(event(gs));
        Commands commands = duck.compute();
        for (int i = 0; i < 500 && !commands.isLeftPressed(); i++) {
            Thread.sleep(10);
            commands = duck.compute();
        }
        assertTrue(commands.isLeftPressed());
        assertFalse(commands.isFirePressed());

        // Status zum Schusszeitpunkt, Schiff auf den Schusswinkel gedreht
        int frames = move.getShotFrameNo() - gs.getFrameNo();
        // This finds the smallest turn count from -frames upward, negative meaning right turns,
        // for which 3 * steps mod 256 equals the angle. For frames = 10 and angle 250 it stops at
        // -2, since -6 & 0xFF = 250.
        int steps = -frames;
        while (((3 * steps) & 0xFF) != move.getAngle()) {
            steps++;
        }
        duck.gameStatusUpdated(event(new GameStatus(gs, steps, frames)));
        commands = duck.compute();
        assertTrue(commands.isFirePressed());
    }
}
