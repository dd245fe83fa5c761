package org.cyvadex.ios.nav.util;

import java.io.Serializable;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionRef;

/**
 * This class allows for two-dimensional scaling, rotation,
 * and translation
 *
 */
public class PositionTransform implements TransformMarker, Serializable
{
  public static final long serialVersionUID = 1L;

  public float scaleX, scaleY;
  public float rotation;
  public Vector2 origin;
  public Vector2 offset;

  public transient Location location;


  /**
   * Create a position transform object.
   *
   * @param origin
   *          - The origin point of the transform
   * @param offset
   *          - The translation of the transform
   * @param rotation
   *          - The rotation (in degrees) of the transform
   * @param scaleX
   *          - The x scale of the transform
   * @param scaleY
   *          - The y scale of the transform
   */
  public PositionTransform(Vector2 origin, Vector2 offset, float rotation, float scaleX, float scaleY)
  {
    this.rotation = (float)(rotation * Math.PI) / 180;
    this.origin = origin;
    this.offset = offset;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  public Location getLocation()
  {
    return location;
  }

  public void setLocation(Location location)
  {
    this.location = location;
  }


  public PositionRef toMapPosition(Position3D localPos) // Position3D holds local coordinates
  {
    boolean flip = ToggledSiteConverter.flip;
    Vector2 posVec = new Vector2(localPos.x, localPos.y);

    // Translate back to origin
    posVec.setX(posVec.getX() - origin.getX());
    posVec.setY(posVec.getY() - origin.getY());

    if (rotation != 0)
    {
      // Get angle and magnitude of vector
      float mag = posVec.getMagnitude();
      float angle = posVec.getAngle();

      // Set new angle
      angle += rotation;

      // Reconstruct the position vector with the new angle
      posVec.setX(mag * (float)Math.cos(angle));
      posVec.setY(mag * (float)Math.sin(angle));
    }

    // Add the translation offset.
    posVec.setX(posVec.getX() + offset.getX());
    posVec.setY(posVec.getY() + offset.getY());

    // Construct a new PositionRef and return
    PositionRef pos = new PositionRef(localPos.site);
    pos.hasExtension = localPos.hasExtension;
    pos.gridX = (short)(posVec.getX() * 1000 / scaleX);
    pos.gridY = (short)(1000 - (posVec.getY() * 1000 / scaleY));
    pos.gridZ = (short)localPos.z;
    if (flip)
    {
      AbstractService.instanceCount++;
    }
    return pos;
  }
}
