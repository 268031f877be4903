package de.velsavan.asteroids.bot.research;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses {@link GameStatus} and outputs a Map which can then be used to
 * give each rotation/round combination an unique id.
 */
public class RecordAngleByte implements IAsteroidsBot
{
  /** The actual game status. */
  private GameStatus m_gameStatus;
  /** Map holding the values. */
  private Map<Double, Set<Integer>> m_angleMap = new HashMap<Double, Set<Integer>>(128);
  /** Current counter. */
  private int m_angle = -3;
  /** Is research done? */
  private boolean m_done = false;
  
  /** {@inheritDoc} */
  public Commands compute()
  {
    Commands c = new Commands();
    // gameStatusUpdated must have run before compute(), otherwise m_gameStatus is null here.
    Ship ship = m_gameStatus.getShip();
    if (ship != null && !m_done)
    {
      // The counter starts at -3, so the first frame with a ship only sets it to 0 and records
      // nothing.
      if (m_angle >= 0)
      {
        // record information for current run
        double viewAngle = ship.getViewAngle();
        // Keyed by the exact view angle value, so every counter value that shows the same angle
        // lands in one set.
        Set<Integer> angleSet = m_angleMap.get(viewAngle);
        if (angleSet == null)
        {
          angleSet = new HashSet<Integer>();
          m_angleMap.put(viewAngle, angleSet);
        }
        
        angleSet.add(m_angle);
        
        // prepare next increment
        m_angle += 3;
        // Stepping by 3 modulo 256 takes three laps: 0..255, then 2..254, then 1..253, and returns
        // to 0 only after all 256 values have been recorded once.
        m_angle = m_angle & 0xff;
        if (m_angle == 0)
        {
          // finished!
          m_done = true;
          // Printed once; after m_done no keys are pressed any more.
          System.out.println(dumpMap());
        }
      }
      else
      {
        // skip the first frame and start counting
        m_angle = 0;
      }
      
      // Left is held on every frame with a ship, so the view angle changes between recordings.
      c.pressLeft(true);
    }
    return c;
  }

  /**
   * Convert map into source code.
   * @return
   *   source code for map 
   */
  private String dumpMap()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("\nprivate static final Map<Double, AngleByteRange> ANGLE_BYTE_MAP =\n");
    sb.append("    new HashMap<Double, AngleByteRange>();\n");
    sb.append("static {\n");
    Set<Map.Entry<Double, Set<Integer>>> entrySet = m_angleMap.entrySet();
    // sort entries by smallest recorded angle byte
    List<Map.Entry<Double, Set<Integer>>> l = new ArrayList<Map.Entry<Double, Set<Integer>>>(entrySet);
    Collections.sort(l, new Comparator<Map.Entry<Double, Set<Integer>>>()
        {
          public int compare(Map.Entry<Double, Set<Integer>> o1,
              Map.Entry<Double, Set<Integer>> o2)
          {
            // Subtraction cannot overflow because all recorded values lie in 0..255.
            return Collections.min(o1.getValue()) - Collections.min(o2.getValue());
          }
        });
    // map entries
    for (Map.Entry<Double, Set<Integer>> entry : l)
    {
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      for (Integer i : entry.getValue())
      {
        int ii = i.intValue();
        if (ii < min)
        {
          min = ii;
        }
        if (ii > max)
        {
          max = ii;
        }
      }
      sb.append("    ANGLE_BYTE_MAP.put(");
      sb.append(entry.getKey());
      sb.append(", new AngleByteRange(");
      // Binary minus binds tighter than &, so this is (min - 3) wrapped to 0..255, e.g. min 0
      // gives 253 and min 5 gives 2.
      sb.append(min-3 & 0xff);
      sb.append(", ");
      sb.append(max-3 & 0xff);
      sb.append("));\n");
    }
    sb.append("}\n");
    return sb.toString();
  }

  /** {@inheritDoc} */
  public void gameStatusUpdated(GameStatusEvent event)
  {
    m_gameStatus = event.getGameStatus();
  }

}
