package de.velsavan.asteroids.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * The table model for the time spent for each level of the currently running game.
 * There is no limit on the number of entries.
 * The Duration is given in frames.
 * 
 */

public class RoundDurationTableModel extends DefaultTableModel {

	/** The serialVersionUID */
	private static final long serialVersionUID = -1821695453490188988L;

	private static final String[] HEADER_NAMES = { "Round", "Duration (frames)" };

	private final List<Integer> m_durations= new ArrayList<Integer>();

	
	@Override
	public int getColumnCount() {
		return HEADER_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return HEADER_NAMES[column];
	}

	@Override
	public int getRowCount() {
		if (m_durations != null) {
			return m_durations.size();
		}
		return 0;
	}
	@Override
	public Object getValueAt(int row, int column) {
		switch(column) {
		// Round numbers are shown 1-based.
		case 0:  return String.valueOf(row + 1);
		case 1:
			if(row >=0 && row < m_durations.size())
			return m_durations.get(row);
			return "";
		default: return "";
		}
	}
	/**
	 * Updates the duration for the given round (starting with 1).
	 */
	public final void setDuration(final int round, final int duration) {
		// Rounds below 1 are ignored.
		if (round > 0) {
			boolean rowUpdated = false;
			while (m_durations.size() < round) {
				m_durations.add(0);
				rowUpdated = true;
			}
			// Skipped rounds are padded with zero durations. For example, round 3 on an empty
			// model adds three rows and sets the third.
			m_durations.set(round - 1, duration);
			// Added rows need a full data change. An existing row only needs its own update event.
			if (rowUpdated) {
				fireTableDataChanged();
			} else {
				fireTableRowsUpdated(round - 1, round - 1);
			}
		}
	}
	public final void reset() {
		m_durations.clear();
		fireTableDataChanged();
	}

}
