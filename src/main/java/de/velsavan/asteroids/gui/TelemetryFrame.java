package de.velsavan.asteroids.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * The telemetry window: a value label for each figure beside its caption and a table of the
 * round durations. It is filled by the {@link TelemetryViewer}.
 */
public class TelemetryFrame extends JFrame {

	/** The serialVersionUID */
	private static final long serialVersionUID = 4770309312655372085L;

	private final JLabel m_frameRateLbl = new JLabel("-");
	private final JLabel m_freeMemLbl = new JLabel("-");
	private final JLabel m_scoreLbl = new JLabel("-");
	private final JLabel m_scorePerFiveMinLbl = new JLabel("-");
	private final JLabel m_lifesLbl = new JLabel("-");
	private final JLabel m_roundLbl = new JLabel("-");
	private final JLabel m_gameDurationLbl = new JLabel("-");
	private final RoundDurationTableModel m_roundDurationModel = new RoundDurationTableModel();

	/**
	 * Creates the packed window. Closing it disposes it, so the program can end.
	 */
	public TelemetryFrame() {
		super("Telemetry");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel figures = new JPanel(new GridLayout(0, 2, 10, 2));
		addFigure(figures, "Frame rate:", m_frameRateLbl);
		addFigure(figures, "Free memory:", m_freeMemLbl);
		addFigure(figures, "Score:", m_scoreLbl);
		addFigure(figures, "Score per 5 min:", m_scorePerFiveMinLbl);
		addFigure(figures, "Lives:", m_lifesLbl);
		addFigure(figures, "Round:", m_roundLbl);
		addFigure(figures, "Game duration:", m_gameDurationLbl);

		getContentPane().add(figures, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JTable(m_roundDurationModel)), BorderLayout.CENTER);
		pack();
	}

	private static void addFigure(JPanel panel, String caption, JLabel valueLbl) {
		panel.add(new JLabel(caption));
		panel.add(valueLbl);
	}

	/** @return the label showing the status updates per second */
	public final JLabel getFrameRateLbl() {
		return m_frameRateLbl;
	}

	/** @return the label showing the free memory */
	public final JLabel getFreeMemLbl() {
		return m_freeMemLbl;
	}

	/** @return the label showing the score */
	public final JLabel getScoreLbl() {
		return m_scoreLbl;
	}

	/** @return the label showing the score projected to five minutes */
	public final JLabel getScorePerFiveMinLbl() {
		return m_scorePerFiveMinLbl;
	}

	/** @return the label showing the lives */
	public final JLabel getLifesLbl() {
		return m_lifesLbl;
	}

	/** @return the label showing the round */
	public final JLabel getRoundLbl() {
		return m_roundLbl;
	}

	/** @return the label showing the game duration */
	public final JLabel getGameDurationLbl() {
		return m_gameDurationLbl;
	}

	/** @return the model of the round duration table */
	public final RoundDurationTableModel getRoundDurationModel() {
		return m_roundDurationModel;
	}
}
