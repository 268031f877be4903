/*
 * Checks that decoding built vector RAM frames yields the expected game state, both for a single
 * frame and for a frame decoded against the one before it. A single frame is checked for its
 * objects, texts, lives and scores. Pairs of frames are checked for object ids and directions,
 * bullet sources, score overflow, round counting and rejecting stale or unsigned data.
 */
package de.velsavan.asteroids.game.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.Asteroid;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.Ship;

import java.nio.ByteBuffer;

import org.junit.Test;

public class GameStatusTest {

	@Test
	public void decodesEveryObjectAndText() throws Exception {
		GameStatus gs = new VectorRam(0).text(160, 852, "1234").text(768, 876, "0").text(480, 876, "5000")
				.text(100, 500, "STARTKN0EPFE DRUECKEN").text(100, 450, "SPIELER 1").text(100, 400, "SPIELENDE")
				.labs(160, 820, 0).jsrl(VectorRam.SUB_SHIP).jsrl(VectorRam.SUB_SHIP).jsrl(VectorRam.SUB_SHIP)
				.object(600, 512, 15, VectorRam.SUB_ASTEROID_TYPE2).object(400, 300, 15, VectorRam.SUB_SAUCER)
				.object(300, 300, 0, VectorRam.SUB_EXPLOSION).bullet(520, 512).ship(512, 512, 64).decode(null);

		Ship ship = gs.getShip();
		// Relative locations below are 8 times the offset from the ship at (512, 512): the
		// asteroid is (600 - 512) * 8 = 704.
		assertEquals(new Point(-4096, -2048), ship.getLocation());
		assertEquals(new Point(0, 192), ship.getViewDirection());
		assertEquals(64, ship.getShotAngle());
		assertEquals(1, gs.getAsteroidCount());
		Asteroid asteroid = gs.getAsteroid(0);
		assertEquals(2, asteroid.getType());
		assertEquals(15, asteroid.getScaleFactor());
		assertEquals(new Point(704, 0), asteroid.getRelativeLocation());
		assertEquals(1, gs.getBulletCount());
		assertEquals(new Point(64, 0), gs.getBullet(0).getRelativeLocation());
		// The saucer is at (400 - 512) * 8 = -896 and (300 - 512) * 8 = -1696; the explosion is
		// absolute, at 300 * 8 = 2400.
		assertEquals(new Point(-896, -1696), gs.getSaucer().getRelativeLocation());
		assertEquals(1, gs.getExplosionCount());
		assertEquals(new Point(2400, 2400), gs.getExplosion(0).getLocation());
		// Three ship subroutine calls after the position at (160, 820) count as three lives.
		assertEquals(3, gs.getLifeCount());
		assertEquals(1234, gs.getPlayerOneScore());
		assertEquals(0, gs.getPlayerTwoScore());
		assertEquals(5000, gs.getHighscore());
		assertFalse(gs.isGameRunning());
		// All three message texts are present at once, so each flag is decoded on its own.
		assertTrue(gs.isWaitingForStart());
		assertTrue(gs.isGameStarting());
		assertTrue(gs.isGameEnding());
		assertTrue(gs.isEvenFrame());
	}

	@Test
	public void tracksObjectsAcrossFrames() throws Exception {
		GameStatus first = new VectorRam(0).object(600, 600, 0, VectorRam.SUB_ASTEROID_TYPE2)
				.object(300, 300, 15, VectorRam.SUB_SAUCER).bullet(530, 512).bullet(310, 300).ship(512, 512, 0)
				.decode(null);
		GameStatus second = new VectorRam(1).object(602, 601, 0, VectorRam.SUB_ASTEROID_TYPE2)
				.object(301, 300, 15, VectorRam.SUB_SAUCER).bullet(538, 512).bullet(318, 300).ship(512, 512, 0)
				.decode(first);

		assertFalse(second.isEvenFrame());
		Asteroid asteroid = second.getAsteroid(0);
		assertNotEquals(0, asteroid.getId());
		// The asteroid moved (2, 1) units in one frame, which at 8 sub-pixels a unit is (16, 8).
		assertEquals(new Point(16, 8), asteroid.getDirection());
		assertNotEquals(0, second.getSaucer().getId());
		// The first bullet starts near the ship and the second near the saucer, and the test
		// expects them to be friendly and hostile.
		Bullet own = second.getBullet(0);
		Bullet hostile = second.getBullet(1);
		assertNotEquals(0, own.getId());
		assertNotEquals(own.getId(), hostile.getId());
		assertEquals(new Point(64, 0), own.getDirection());
		assertEquals(Bullet.FRIENDLY, own.getSource());
		assertEquals(Bullet.HOSTILE, hostile.getSource());
		// Only the hostile bullet counts as an obstacle.
		assertTrue(second.getObstacleList().contains(hostile));
		assertFalse(second.getObstacleList().contains(own));
	}

	@Test
	public void spreadsTheMotionOverAFrameGap() throws Exception {
		GameStatus first = new VectorRam(0).object(600, 600, 0, VectorRam.SUB_ASTEROID_TYPE2).decode(null);
		GameStatus afterGap = new VectorRam(3).object(603, 600, 0, VectorRam.SUB_ASTEROID_TYPE2).decode(first);

		// 3 units over 3 frames is 24 sub-pixels, spread over the gap as 8 a frame.
		assertEquals(new Point(8, 0), afterGap.getAsteroid(0).getDirection());
	}

	@Test
	public void addsTheScoreOverflowBack() throws Exception {
		GameStatus first = new VectorRam(0).text(160, 852, "99990").decode(null);
		GameStatus second = new VectorRam(1).text(160, 852, "20").decode(first);

		// The shown score falls from 99990 to 20, so 100000 is added back: 100020.
		assertEquals(100020, second.getPlayerOneScore());
	}

	@Test
	public void startsARoundWhenAsteroidsAppearOnAnEmptyField() throws Exception {
		GameStatus empty = new VectorRam(0).ship(512, 512, 0).decode(null);
		GameStatus appeared = new VectorRam(1).object(100, 200, 0, VectorRam.SUB_ASTEROID_TYPE2)
				.ship(512, 512, 0).decode(empty);
		GameStatus next = new VectorRam(2).object(100, 200, 0, VectorRam.SUB_ASTEROID_TYPE2)
				.ship(512, 512, 0).decode(appeared);

		// The round goes from 0 to 1 when asteroids appear on a field that had none, and its
		// duration counts frames from there.
		assertEquals(0, empty.getRound());
		assertEquals(1, appeared.getRound());
		assertEquals(0, appeared.getRoundDuration());
		assertEquals(1, next.getRound());
		assertEquals(1, next.getRoundDuration());
	}

	@Test
	public void rejectsOldFramesAndBadSignatures() throws Exception {
		GameStatus first = new VectorRam(5).decode(null);
		try {
			// A frame number equal to the previous one counts as old.
			new VectorRam(5).decode(first);
			fail("old frame accepted");
		} catch (InvalidVectorRamException e) {
			assertEquals("Vector ram data belongs to an old frame.", e.getMessage());
		}
		try {
			// A zeroed 1026-byte buffer lacks the signature the constructor checks.
			new GameStatus(ByteBuffer.allocate(1026), null, null);
			fail("bad signature accepted");
		} catch (InvalidVectorRamException e) {
			assertEquals("Vector ram signature not found.", e.getMessage());
		}
	}
}
