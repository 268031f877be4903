package de.velsavan.asteroids.bot.simplebot;

/**
 * Stores the results of minimum distance calculation between two objects. 
 */
public final class MinDist
{
  /** Value of t for minimum distance. */
  private final double m_t;
  /** Minimum distance between objects. */
  private final double m_minDist;
  
  /**
   * Create minimum distance object with the specified value for <b>t</b> and 
   * the calculated minimum distance.
   * @param t
   *   distance factor
   * @param minDist
   *   squared minimum distance
   */
  public MinDist(final double t, final double minDist)
  {
    super();
    m_t = t;
    m_minDist = minDist;
  }

  /**
   * Minimum distance between objects.
   * @return
   *   minimum distance
   */
  public final double getMinDist()
  {
    // Squared value, e.g. a distance of 10 is stored as 100.
    return m_minDist;
  }

  /**
   * Value of t for minimum distance.
   * @return
   *   t value
   */
  public final double getT()
  {
    // In units of the direction vectors passed to DistCalculator, which is frames for per-frame
    // motion.
    return m_t;
  }
}
