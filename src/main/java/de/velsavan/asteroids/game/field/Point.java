/*
 * Immutable integer point used both as a position and as a vector. distance and delta take
 * coordinate differences along the shortest way around the wrapping screen, while add, multiply,
 * surfaceArea, angle and length do plain vector math with no wrapping. The static normalize
 * methods do the wrapping, and the optional constructor flag and normalize() use them too.
 */
package de.velsavan.asteroids.game.field;

/**
 * The <code>Point</code> class represents an immutable 2-dimensional point with integer coordinates. The class
 * implements special {@link #distance(Point)} and {@link #delta(Point)} operations for a non symmetric 2-
 * dimensional toroidal coordinate space with dimensions {@value de.velsavan.asteroids.game.field.Screen#WIDTH} and
 * {@value de.velsavan.asteroids.game.field.Screen#HEIGHT} pixels. Coordinate differences are normalized to stay
 * inside the toroidal wrapping screen.
 */
public class Point {

  private final int m_x;
  private final int m_y;

  public Point(int x, int y) {
    this(x, y, false);
  }

  public Point(Point point) {
    this(point.m_x, point.m_y, false);
  }

  /**
   * When normalize is true, both coordinates are wrapped into the centered range; otherwise they
   * are stored unchanged.
   */
  public Point(int x, int y, boolean normalize) {
    if (normalize) {
      m_x = normalize(x, Screen.WIDTH);
      m_y = normalize(y, Screen.HEIGHT);
    }
    else {
      m_x = x;
      m_y = y;
    }
  }

  public final Point normalize() {
    return new Point(normalize(m_x, Screen.WIDTH), normalize(m_y, Screen.HEIGHT));
  }

  /**
   * Returns the squared length of the shortest wrapped difference. For example, x values 8000 and
   * 100 differ by 7900, which wraps to 7900 - 8192 = -292, giving 85264 for the x part.
   */
  public final int distance(Point point) {
    int distX = normalize(m_x - point.m_x, Screen.WIDTH);
    int distY = normalize(m_y - point.m_y, Screen.HEIGHT);
    return distX * distX + distY * distY;
  }

  public final Point add(Point point) {
    return new Point(m_x + point.m_x, m_y + point.m_y);
  }

  public final Point multiply(int factor) {
    return new Point(m_x * factor, m_y * factor);
  }

  /**
   * Vector pointing from this point to the argument along the shortest wrapped way; note that the
   * order of subtraction is the reverse of the one in distance.
   */
  public final Point delta(Point point) {
    int distX = normalize(point.m_x - m_x, Screen.WIDTH);
    int distY = normalize(point.m_y - m_y, Screen.HEIGHT);
    return new Point(distX, distY);
  }

  /**
   * Z component of the cross product: positive when the argument lies counterclockwise from this
   * vector, zero when the two are collinear.
   */
  public final int surfaceArea(Point point) {
    return (m_x * point.m_y - m_y * point.m_x);
  }

  /**
   * Result is in radians, from 0 to pi. If either vector has zero length the division gives NaN or
   * infinity, and acos then returns NaN.
   */
  public final double angle(Point point) {
    return Math.acos((m_x * point.m_x + m_y * point.m_y) / (length() * point.length()));
  }

  public final double length() {
    return Math.sqrt(m_x * m_x + m_y * m_y);
  }

  /**
   * Wraps the value into the range [-maxValue / 2, maxValue / 2 - 1].
   */
  public static int normalize(int i, int maxValue) {
    // Example with a width of 8192: the upper bound is 4095, so 5000 becomes 5000 - 8192 = -3192,
    // and -5000 becomes 3192.
    int ret = i;
    while (ret < (-1 * (maxValue >> 1))) {
      ret += maxValue;
    }
    while (ret > ((maxValue >> 1) - 1)) {
      ret -= maxValue;
    }
    return ret;
  }

  /**
   * Uses the same integer bounds as the int version, with the loops applied to a double value.
   */
  public static double normalize(double i, int maxValue) {
    double ret = i;
    while (ret < (-1 * (maxValue >> 1))) {
      ret += maxValue;
    }
    while (ret > ((maxValue >> 1) - 1)) {
      ret -= maxValue;
    }
    return ret;
  }

  public final int getX() {
    return m_x;
  }

  public final int getY() {
    return m_y;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    else if (obj instanceof Point) {
      Point point = (Point) obj;
      return (m_x == point.m_x) && (m_y == point.m_y);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Equal points always get equal hashes, but distinct points can collide, for example (8192, 0)
    // and (0, 1).
    return m_x + Screen.WIDTH * m_y;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("[x=");
    sb.append(getX());
    sb.append(" y=");
    sb.append(getY());
    sb.append("]");
    return sb.toString();
  }
}
