/*
 * Shows live telemetry for a running game in a TelemetryFrame. Each game status event adds to a
 * frame counter and queues a label update on the Swing event thread. A daemon timer reads and
 * clears that counter once a second, under this object's lock, to show frames per second and free
 * heap. Status updates fill in score, score per five minutes, lives, round, elapsed time and the
 * per-round duration table, which is cleared when a game is starting.
 */
package de.velsavan.asteroids.gui;

import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.client.IGameStatusListener;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class TelemetryViewer implements IGameStatusListener
{
	private static final int FPS_AT_SPEED_ONE = 60;
	private static final int SECONDS_PER_MINUTE = 60;
	
	private final TelemetryFrame m_frame;
	
	private int m_frameRate = 0;	
	private TimerTask m_frameRateTimerTask = new TimerTask()
	{		
		@Override
		public void run()
		{
			synchronized(TelemetryViewer.this)
			{
				// Reading and resetting under the same lock as the increment means no frame is
				// lost between the two steps.
				final int frameRate = m_frameRate;
				m_frameRate = 0;				
				
    			SwingUtilities.invokeLater(new Runnable()
    			{    				
    				@Override
    				public void run()
    				{
    					m_frame.getFrameRateLbl().setText(String.valueOf(frameRate));
    					
    					final int freeMem=Math.round(Runtime.getRuntime().freeMemory()/(1024*1024));
    					m_frame.getFreeMemLbl().setText(String.valueOf(freeMem)+"M");
    				}
    			});					
			}	
		}
	};
	
	public TelemetryViewer()
	{
		m_frame = new TelemetryFrame();
		m_frame.setVisible(true);		
		initFrameRateTimer();
	}
	
	private void initFrameRateTimer()
	{
		// Daemon, so it never keeps the JVM alive; first run at once, then every 1000 ms.
		new Timer("FrameRateTimer", true).schedule(m_frameRateTimerTask, 0, 1000);
	}
		
	@Override
	public final void gameStatusUpdated(GameStatusEvent event)
	{
		synchronized(this)
		{
			m_frameRate++;
		}		
		final GameStatus gameStatus = event.getGameStatus();
		SwingUtilities.invokeLater(new Runnable()
		{			
			@Override
			public void run()
			{
				updateTelemetry(gameStatus);				
			}
		});
	}
			
	private void updateTelemetry(final GameStatus status)
	{
		m_frame.getScoreLbl().setText(String.valueOf(status.getPlayerOneScore()));
		
		JLabel sfmLbl = m_frame.getScorePerFiveMinLbl();
		if (status.getFrameNo()>0 && status.isGameRunning())
		{									 
			// Score scaled to 18000 frames, i.e. five minutes at 60 fps: score 1000 at frame 36000
			// gives 500. Skipped at frame 0 to avoid dividing by zero, leaving the old text.
			final String sfmAsStr=String.valueOf((status.getPlayerOneScore()*FPS_AT_SPEED_ONE*SECONDS_PER_MINUTE*5) / status.getFrameNo());
			sfmLbl.setText(sfmAsStr);
		}								
		
		m_frame.getLifesLbl().setText(String.valueOf(status.getLifeCount()));
		m_frame.getRoundLbl().setText(String.valueOf(status.getRound()));
		
		JLabel gameDurationLbl = m_frame.getGameDurationLbl();		
    	final int nrOfFrames=status.getFrameNo();
    	// Minutes, seconds, hundredths: 3725 frames gives 3725/3600 = 1, 62 % 60 = 2, 5*100/60 =
    	// 8, so "1:02.08 min".
    	gameDurationLbl.setText(String.format("%d:%02d.%02d min", nrOfFrames / (FPS_AT_SPEED_ONE * SECONDS_PER_MINUTE),(nrOfFrames / FPS_AT_SPEED_ONE) % SECONDS_PER_MINUTE, nrOfFrames % FPS_AT_SPEED_ONE*100/FPS_AT_SPEED_ONE));				
				
		RoundDurationTableModel roundDurationModel = m_frame.getRoundDurationModel();
		if(status.isGameStarting())
		{
			roundDurationModel.reset();
		}
		else
		{
			roundDurationModel.setDuration(status.getRound(), status.getRoundDuration());
		}		
	}

	
}
