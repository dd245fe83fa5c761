package org.cyvadex.ios.nav.util;

import java.io.Serializable;

/**
 * This class is intended to be a standard 2D cartesian vector
 *
 */
public class Vector2 implements Serializable
{

  public static final long serialVersionUID = 1L;

  public float x, y;

  /**
   * Simple constructor to create a Vector.
   *
   * @param x
   *          - The x value of the vector
   * @param y
   *          - The y value of the vector
   */
  public Vector2(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public float getMagnitude() {
   return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
  }

  public void setY(float y) {
    this.y = y;
  }

  public float getAngle() {
    return (float) Math.atan2(y, x);
  }

  public void setX(float x) {
    this.x = x;
  }

  public float getY() {
    return y;
  }

  public float getX() {
    return x;
  }
}
