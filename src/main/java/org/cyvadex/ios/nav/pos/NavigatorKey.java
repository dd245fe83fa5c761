/*
 * Marker interface that adds no members to PositionComponent.
 */
package org.cyvadex.ios.nav.pos;

public interface NavigatorKey extends PositionComponent{

}
