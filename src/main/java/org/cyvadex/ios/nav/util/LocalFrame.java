/*
 * Rotates and shifts 2D points between a global plane and a frame turned by angle radians about
 * the origin; toLocal and toGlobal undo each other.
 */
package org.cyvadex.ios.nav.util;

public class LocalFrame
{
  public double angle;
  public double originX, originY;

  public LocalFrame(double angle, double originX, double originY)
  {
    this.angle = angle;
    this.originX = originX;
    this.originY = originY;
  }

  public double[] toGlobal(double x, double y)
  {
    double sin = Math.sin( -angle);
    double cos = Math.cos( -angle);

    double ret[] = new double[2];
    ret[0] = x * cos + y * sin + originX;
    ret[1] = - x * sin + y * cos + originY;
    return ret;
  }

  /**
   * Subtracts the origin, then rotates by minus angle. With angle π/2 and origin (10,20), the
   * point (10,25) becomes (5,0), and toGlobal maps it back.
   */
  public double[] toLocal(double x, double y)
  {

    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    x -= originX;
    y -= originY;
    double ret[] = new double[2];
    ret[0] = x * cos + y * sin;
    ret[1] = - x * sin + y * cos;
    return ret;
  }

}
