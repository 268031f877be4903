package de.velsavan.asteroids.bot.simplebot;

import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.GameObject;

/**
 * Utility for calculating distances between objects.
 */
final public class DistCalculator
{
  /**
   * Calculate minimum distance between eventually two moving points.
   * @param o1
   *   first object
   * @param o2
   *   second object
   * @return
   *   squared minimum distance
   */
  public static MinDist calculateMinimumDistance(GameObject o1, GameObject o2)
  {
    // Uses each object's direction as its per-frame motion, so t is counted in frames.
    return calculateMinimumDistance(o1.getLocation(), o1.getDirection(), 
                                    o2.getLocation(), o2.getDirection());
  }
  

  /**
   * Calculate minimum distance between eventually two moving points.
   * @param p0
   *   location of point 1
   * @param dir0
   *   direction vector of point 1
   * @param location
   *   location of point 2
   * @param dir
   *   direction vector of point 2
   * @return
   *   minimum distance between eventually moving points
   */
  public static MinDist calculateMinimumDistance(final Point p0, final Point dir0,
                                                 final Point location, 
                                                 final Point dir)
  {
    // Relative position of the two points. The closest approach follows from minimising |v +
    // t*d|^2, where d is the difference of the directions.
    Point v = location.delta(p0); 
    
    // If both directions are equal, dx and dy are 0 and the distance never changes, so t is 0.
    double dx = dir0.getX() - dir.getX();
    double dy = dir0.getY() - dir.getY();

    // minimum distance is reached for this t'
    double t = (dx == 0 && dy == 0) ? 0
        : - ((v.getX() * dx + v.getY() * dy) / (dx*dx + dy*dy));
    // relative location (without square root)
    double locx = v.getX() + t*dx;
    double locy = v.getY() + t*dy;
    // from minimum distance still the shot radius can be subtracted
    double squareLocation = locx*locx + locy*locy;
    
    // t may be negative, meaning the closest approach lies in the past. The distance is squared,
    // so compare it with squared radii.
    return new MinDist(t, squareLocation);
  }

  /**
   * Calculate minimum distance between eventually 1 moving and 1 static point.
   * @param p0
   *   start location of the moving point
   * @param location
   *   location of point 2, relative to target
   * @param p1
   *   end location of the moving point
   * @return
   *   minimum distance between eventually moving points
   */
  public static MinDist calculateMinimumDistance(Point p0, Point location,
                                           Point p1)
  {
    // The motion per unit of t is p1 - p0; equal points give t = 0, as above.
    double dx = p1.getX() - p0.getX();
    double dy = p1.getY() - p0.getY();

    // minimum distance is reached for this t'
    double t = (dx == 0 && dy == 0) ? 0
        : - ((location.getX() * dx + location.getY() * dy) / (dx*dx + dy*dy));
    // relative location (without square root)
    double locx = location.getX() + t*dx;
    double locy = location.getY() + t*dy;
    double squareLocation = locx*locx + locy*locy;

    return new MinDist(t, squareLocation); 
  }
}
