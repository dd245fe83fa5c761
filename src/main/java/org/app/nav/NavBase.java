package org.app.nav;

public abstract class NavBase extends Debug implements RouteListener {
  public static int counter;
}
