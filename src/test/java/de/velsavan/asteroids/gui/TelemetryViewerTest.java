/*
 * Feeds decoded statuses to the telemetry viewer and reads its window's labels and round table
 * back on the Swing thread, skipping where no display exists.
 */
package de.velsavan.asteroids.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import de.velsavan.asteroids.VectorRam;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.state.GameStatus;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class TelemetryViewerTest {

	private static void show(TelemetryViewer viewer, GameStatus status) throws Exception {
		viewer.gameStatusUpdated(new GameStatusEvent(TelemetryViewerTest.class, status));
		// Waiting for an empty task lets whatever the update queued on the event thread run before
		// the asserts.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Test
	public void showsTheFiguresOfEachStatusAndClearsTheRoundsOnANewGame() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TelemetryViewer viewer = new TelemetryViewer();
		TelemetryFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TelemetryFrame && f.isDisplayable()) {
				frame = (TelemetryFrame) f;
			}
		}
		try {
			GameStatus empty = new VectorRam(0).text(160, 852, "120").ship(512, 512, 0).decode(null);
			GameStatus round = new VectorRam(1).text(160, 852, "120").labs(160, 820, 0).jsrl(VectorRam.SUB_SHIP)
					.jsrl(VectorRam.SUB_SHIP).object(100, 200, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0)
					.decode(empty);
			// Frame 3 against the round that began at frame 1 gives a round duration of 2.
			GameStatus status = new VectorRam(3).text(160, 852, "150").labs(160, 820, 0).jsrl(VectorRam.SUB_SHIP)
					.object(100, 200, 0, VectorRam.SUB_ASTEROID_TYPE2).ship(512, 512, 0).decode(round);
			show(viewer, status);

			assertEquals("150", frame.getScoreLbl().getText());
			assertEquals("1", frame.getLifesLbl().getText());
			assertEquals("1", frame.getRoundLbl().getText());
			assertEquals("0:00.05 min", frame.getGameDurationLbl().getText());
			assertEquals(1, frame.getRoundDurationModel().getRowCount());
			assertEquals(2, frame.getRoundDurationModel().getValueAt(0, 1));

			// A status with "SPIELER 1" counts as a new game and empties the round table.
			show(viewer, new VectorRam(4).text(100, 450, "SPIELER 1").decode(status));
			assertEquals(0, frame.getRoundDurationModel().getRowCount());
		} finally {
			frame.dispose();
		}
	}
}
