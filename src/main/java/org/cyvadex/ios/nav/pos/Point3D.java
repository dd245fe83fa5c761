package org.cyvadex.ios.nav.pos;

/**
 * A point of a site's model grid with its height.
 */
public class Point3D extends Point2D {

	public static final long serialVersionUID = 1L;

	public int z;

	public Point3D() {
	}

	public Point3D(int x, int y, int z) {
		super(x, y);
		this.z = z;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && z == ((Point3D) obj).z;
	}

	public int hashCode() {
		return 31 * super.hashCode() + z;
	}

	public String toString() {
		return super.toString() + " " + z;
	}
}
