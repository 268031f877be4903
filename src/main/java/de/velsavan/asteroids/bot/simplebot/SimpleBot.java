package de.velsavan.asteroids.bot.simplebot;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.Asteroid;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.GameObject;
import de.velsavan.asteroids.game.objects.Saucer;
import de.velsavan.asteroids.game.objects.ScaleableGameObject;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a simple bot for the asteroids game. It is not all too
 * smart. 
 * 
 * There are three different action criterias:
 * <ol>
 *   <li>If a target can be hit from the current orientation, a shot is fired.
 *   <li>If ship is getting too close to an asteroid, a hyperspace jump
 *       is performed.
 *   <li>If a good target is available, the next best target is calculated
 *       by this bot and the ship is oriented in this direction.
 * </ol> 
 */
public class SimpleBot implements IAsteroidsBot
{
  /** Number of frames a target entry is kept in the target table. */
  private static final int MAX_TARGET_LIFETIME = 90;
  
  /** Factor for intersection between ship and object. */
  private static final int COLLISION_SCORE_FACTOR = 10000;

  /** Factor for target score. */
  private static final double SAUCER_SCORE_FACTOR = 75.0;

  /** Factor for target score. */
  private static final double LOCATION_SCORE_FACTOR = 25.0;

  /** Factor for target score. */
  private static final double ROTATION_SCORE_FACTOR = 100.0;

  /** Factor for target score. */
  private static final double MULTIPLE_SHOT_SCORE_FACTOR = 200.0;

  /** Factor for target score. */
  private static final double DISTANCE_SCORE_FACTOR = 200.0;

  /** The actual game status. */
  private GameStatus m_gameStatus;

  /** Table of frame of shot to id of targeted object. */
  private Map<Integer, Integer> m_targetMap;

  /** Frames since creation of bot. Used for timestamping. */
  private int m_frameCounter;

  /** Was fire pressed in last frame? */
  private boolean m_firePressed = false;

  /** Create simple bot. */
  public SimpleBot()
  {
    m_targetMap = new HashMap<Integer, Integer>();
    m_frameCounter = 0;
    m_firePressed = false;
  }

  /** {@inheritDoc} */
  public final void gameStatusUpdated(GameStatusEvent event)
  {
    m_gameStatus = event.getGameStatus();
    // The frame counter advances per status update, not per compute(), and serves as the timestamp
    // key of m_targetMap.
    m_frameCounter++;
  }

  /** {@inheritDoc} */
  public final Commands compute()
  {
    // Expired shots are dropped before new ones are decided, so moreShotsAllowed only sees recent
    // ones.
    cleanUpTargetMap();

    Commands ret = new Commands();
    // calculate only if ship exists
    if (m_gameStatus.getShip() != null)
    {
      // 1. search for good shot possibility
      GameObject bestObject = findBestTarget(ret);

      // 2. calculate target direction
      if (bestObject != null)
      {
        rotateShip(bestObject, ret);
      }
      
      // 3. consider hyperspace escape
      considerHyperSpaceEscape(ret);
    }
    // Remembers this frame's fire press. findBestTarget never fires when it is set, so fire is
    // never pressed on two frames in a row.
    if (ret.isFirePressed())
    {
      m_firePressed = true;
    }
    else
    {
      m_firePressed = false;
    }
    return ret;
  }

  /** Clean up target map. */
  private void cleanUpTargetMap()
  {
    // 1. clean up m_targetMap - remove entries with too old ttl
    Iterator<Integer> iter = m_targetMap.keySet().iterator();
    while (iter.hasNext())
    {
      Integer timestamp = iter.next();
      // Example: a shot logged at frame 10 is kept through frame 100 and removed from frame 101
      // on.
      if (timestamp + MAX_TARGET_LIFETIME < m_frameCounter)
      {
        // remove entries which are older than possible lifetime of bullet
        iter.remove();
      }
    }
  }

  /**
   * Find the best target and fire at it, if possible.
   * @param ret
   *   commands to fill
   * @return
   *   best target, or <code>null</code> if there is none
   */
  private GameObject findBestTarget(Commands ret)
  {
    // Any finite score beats this start value; an object whose score is NaN is never chosen.
    double bestScore = Integer.MIN_VALUE;
    // store best object so far
    ScaleableGameObject bestObject = null;
    // determine next object
    List<ScaleableGameObject> scaleableObjectList = m_gameStatus
        .getTargetList();
    // as we now have multiple shots we have to check all objects for
    // hitability
    Ship ship = m_gameStatus.getShip();
    Point location = ship.getLocation();
    Point direction = ship.getShotDirection();
    // A shot is fired when the closest approach falls inside the target radius 0 to 70 frames
    // ahead, fire was not pressed last frame, and the shot budget allows it or this is the only
    // target.
    for (ScaleableGameObject scaleableObject : scaleableObjectList)
    {
      // handle all objects, including the angle
      // as the angle is small, we can assume that the distance between
      // bullet and asteroid raises all the time until minimum distance
      MinDist mtd = DistCalculator.calculateMinimumDistance(location,
          direction, scaleableObject.getLocation(),
          scaleableObject.getDirection());
      // careful: t is in frames and not relative to velocity
      if (mtd.getMinDist() < scaleableObject.getSquareRadius() && mtd.getT() > 0
          && mtd.getT() < Bullet.BULLET_LIFE_TIME
          && !m_firePressed
          && (moreShotsAllowed(scaleableObject) || scaleableObjectList.size() == 1))
      {
        //shooting is possible
        ret.pressFire(true);
        // Keyed by frame, so if several objects qualify in one frame only the last one is
        // recorded.
        m_targetMap.put(m_frameCounter, scaleableObject.getId());

        // fire is pressed, no score calculation for this object
        if (bestObject == null)
        {
          // This is only a fallback: bestScore is still at its start value, so any object scored
          // later replaces it as the turning target.
          bestObject = scaleableObject;
        }
      }
      else
      {
        // no shooting possible, calculate score for approaching
        double score = getScore(scaleableObject);
        if (score > bestScore)
        {
          bestScore = score;
          bestObject = scaleableObject;
        }
      }
    }
    return bestObject;
  }

  /**
   * Turns the ship one step toward the aim direction for the chosen object; nothing is pressed if
   * aim returns null.
   */
  private void rotateShip(GameObject bestObject, Commands ret)
  {
    Ship ship = m_gameStatus.getShip();
    // steer toward target
    Point angleToTarget = aim(bestObject, ship.getLocation(), ship
        .getBulletSpeed());
    if (angleToTarget != null)
    {
      // The sign of surfaceArea picks the turn: positive turns right, zero or negative turns left.
      if (angleToTarget.surfaceArea(ship.getShotDirection()) > 0)
      {
        ret.pressRight(true);
      }
      else
      {
        ret.pressLeft(true);
      }
    }
  }

  /**
   * Looking at the game status, make decision on escaping into hyperspace.
   * @param ret
   *   commands to fill
   */
  private void considerHyperSpaceEscape(Commands ret)
  {
    /*****************************************
     * 3. if too close to obstacle, then hyperspace
     *******************************************/
    // hyperspace escape
    List<GameObject> obstacleList = m_gameStatus.getObstacleList();
    Ship ship = m_gameStatus.getShip();
    for (GameObject go : obstacleList)
    {
      // Both positions are projected one frame ahead. The first obstacle that is too close
      // triggers hyperspace and ends the loop.
      Point p0 = go.project(1);
      Point p1 = ship.project(1);
      if (p0.distance(p1) < (go.getSquareRadius() + ship.getSquareRadius()))
      {
        // ARGH, too close, abort!
        ret.pressHyperspace(true);
        break;
      }
    }
  }

  /**
   * Calculate the score for a game object.
   * @param object
   *   object to score
   * @return
   *   total score
   */
  private double getScore(GameObject object)
  {
    // Contributions: collision 0..10000, saucer 0..75, location 0..25, rotation 0..100, multiple
    // shots 0 or -200, distance 0 or -200. A collision course dominates all the others.
    double ret =   0.0
                 + getCollisionCriteriaScore(object)
                 + getSaucerCriteriaScore(object)
                 + getLocationCriteriaScore(object)
                 + getRotationCriteriaScore(object)
                 + getMultipleShotCriteriaScore(object)
                 + getDistanceCriteriaScore(object)
                 ;
    return ret;
  }

  /**
   * Calculate target score due to collisions between object and ship.
   * @param object
   *   object
   * @return
   *   score
   */
  private double getCollisionCriteriaScore(final GameObject object)
  {
    double ret = 0;
    // additional strategy:
    // foreach asteroid with bad collision chance, assign the points to
    // the one direct target with best collision probability
    // distance is easy: square(r1+r2) - square(distance vector) = best
    
    Ship ship = m_gameStatus.getShip();
    MinDist mtd = DistCalculator.calculateMinimumDistance(
        ship, object);
    // raise score of objects on collision course
    if (mtd.getMinDist() < object.getSquareRadius() + ship.getSquareRadius()
        && mtd.getT() > 0)
    {
      // the smaller t is the higher the score
      double factor = (70.0 - mtd.getT())
          / 70.0;
      // Example: closest approach at t = 7 gives 0.9, a score of 9000; from t = 70 on the score is
      // 0.
      if (factor < 0)
      {
        factor = 0;
      }
      ret = factor * COLLISION_SCORE_FACTOR; 
    }
    return ret;
  }

  /**
   * Calculate score for saucer object.
   * @param object
   *   object to score
   * @return
   *   score contribution
   */
  private double getSaucerCriteriaScore(GameObject object)
  {
    double ret = 0;
    if (object instanceof Saucer)
    {
      // factor to take care that saucers are only shot if close, and then
      // with maximum priority
      Ship ship = m_gameStatus.getShip();
      // Example: a distance value of 250000 gives 0.75, a score of 56.25; from 1000000 on the
      // score is 0.
      double factor = (1000000 - object.getLocation().distance(
          ship.getLocation()))
          / 1000000;
      if (factor < 0)
      {
        factor = 0;
      }
      ret = factor * SAUCER_SCORE_FACTOR; 
    }
    return ret;
  }

  /**
   * Calculate criteria score for location, closer targets have higher scores. 
   * @param object
   *   object to score
   * @return
   *   score contribution
   */
  private double getLocationCriteriaScore(GameObject object)
  {
    // closer objects are favored
    Ship ship = m_gameStatus.getShip();
    // Example: a distance value of 125000 gives 0.5, a score of 12.5; from 250000 on the score is
    // 0.
    double factor = (500*500 - object.getLocation().distance(
        ship.getLocation())) / (500.0 * 500.0);
    if (factor < 0)
    {
      factor = 0;
    }
    return factor * LOCATION_SCORE_FACTOR; 
  }

  /**
   * Calculate factor for rotation score, the less the ship has to turn the 
   * better the score.
   * @param object
   *   object to score
   * @return
   *   score contribution
   */
  private double getRotationCriteriaScore(GameObject object)
  {
    // small angle between new orientation is better
    Ship ship = m_gameStatus.getShip();
    // Example: an angle of 0 gives 100, pi/4 gives 50, and pi/2 or more gives 0.
    double factor = (Math.PI / 2 - ship.getShotDirection().angle(
        aim(object, ship.getLocation(), ship.getBulletSpeed()))) / (Math.PI / 2);
    if (factor < 0)
    {
      factor = 0;
    }
    return factor * ROTATION_SCORE_FACTOR; 
  }

  /**
   * Calculate score criteria for multiple shots.
   * @param object
   *   taget object
   * @return
   *   score contribution
   */
  private double getMultipleShotCriteriaScore(GameObject object)
  {
    // Objects whose shot budget is used up are penalised rather than excluded.
    return moreShotsAllowed(object) ? 0 : -MULTIPLE_SHOT_SCORE_FACTOR;
  }

  /**
   * Criteria for distance score. Vetos targets which are behind the ship.
   * @param object
   *   object to check
   * @return
   *   score contribution
   */
  private double getDistanceCriteriaScore(GameObject object)
  {
    // check whether an intersection is possible
    double ret = 0.0;
    Ship ship = m_gameStatus.getShip();
    Point p1 = aim(object, ship.getLocation(), ship.getBulletSpeed());
    MinDist mtd = DistCalculator
      .calculateMinimumDistance(ship.getLocation(), p1,
                                object.getLocation(),
                                object.getDirection());
    // Equal directions give t = 0, which fails this test and gets no penalty.
    if (mtd.getT() > Bullet.BULLET_LIFE_TIME)
    {
      // impossible to reach, do it later
      ret = - DISTANCE_SCORE_FACTOR;
    }
    return ret;  
  }

  /**
   * Check, whether another shot is allowed for given object depending of
   * the size of the asteroid to shoot at.
   * @param object
   *   object to shot
   * @return
   *   <code>true</code>, if another shot is permitted 
   */
  @SuppressWarnings("boxing")
  private boolean moreShotsAllowed(GameObject object)
  {
    // Counts only shots still in m_targetMap, i.e. from the last 90 frames.
    int shotsAtObject = Collections.frequency(m_targetMap.values(), object
        .getId());
    if (shotsAtObject > 0)
    {
      // we already have shots into that one
      // multiple shots only for the asteroid sizes listed here
      int shotsAllowed = 1;
      if (object instanceof Asteroid)
      {
        // Only exact square radii of 16384 and 78400 get extra shots; any other size, and every
        // non-asteroid, gets one shot.
        switch(object.getSquareRadius())
        {
          case Asteroid.MIDDLE_ASTEROID_SQUARE_RADIUS: 
              shotsAllowed = 3; break;
          case Asteroid.LARGE_ASTEROID_SQUARE_RADIUS: 
              shotsAllowed = 4; break;
          default: shotsAllowed = 1; break;
        }
      }
      return shotsAtObject < shotsAllowed;
    }
    // An object with no recorded shot may always be shot at.
    return true;
  }

  /**
   * Determine the correct direction to shoot for the targetted object,
   * taking the movement of the object into account.
   * 
   * @param t
   *          object which is targetted
   * @param origin
   *          origin of fired bullet
   * @param bulletSpeed
   *          speed of bullet
   * @return direction vector
   */
  private Point aim(GameObject t, Point origin, double bulletSpeed)
  {
    // aim at where the asteroid is moving to
    // only consider current position and direction
    // ... but still the velocity has to be taken into account, otherwise
    // we will miss asteroids moving sideways
    Point targetPoint = origin.delta(t.getLocation());
    double deltaX = targetPoint.getX();
    double deltaY = targetPoint.getY();

    // next very important: calculate correct defection angle 
    // as we are shooting with static angles, we have to rotate it with the 
    // difference between view angle and target direction
    // angle to target direction at current location
    double targetDirection = Math.atan2(deltaY, deltaX);
    // angle between asteroid direction and target (direct target)
    // use dot product to calculate angle
    // a . b = a.x*b.x + a.y*b.y
    Point direction = t.getDirection();
    // A target with zero speed skips the lead correction and is aimed at directly.
    double directionLength = Math.sqrt(direction.getX() * direction.getX()
        + direction.getY() * direction.getY());
    
    if (directionLength > 0)
    {
      
      double distance = Math.sqrt(deltaX*deltaX + deltaY * deltaY); 
      
      // Cosine of the angle between the line to the target and the target's motion. A zero
      // distance makes it NaN.
      double cosHitAngle = (deltaX * direction.getX() + deltaY * direction
          .getY())
          / (distance * directionLength);
      // results in radians
      double hitAngle = Math.acos(cosHitAngle);
  
      // portions from asteroid direction vs. portions from bullet
      hitAngle = Math.asin((Math.sin(hitAngle)) / (bulletSpeed / directionLength));
      
      // use cross product sign to determine side of deflection
      if (deltaX * direction.getY() - deltaY * direction.getX() < 0)
      {
        targetDirection -= hitAngle;
      }
      else
      {
        targetDirection += hitAngle;
      }
    }

    if (targetDirection != Double.NaN)
    {
      // Rounded to whole numbers, so the vector's length is only about bulletSpeed, e.g. speed 8
      // at angle 0 gives (8, 0).
      int x = (int)Math.round(Math.cos(targetDirection) * bulletSpeed);
      int y = (int)Math.round(Math.sin(targetDirection) * bulletSpeed);
      return new Point(x, y);
    }
    else
    {
      return null;
    }
  }

}
