/*
 * Declares no members; implementing it adds only the Tag type.
 */
package org.app.nav;

public interface Tag {
}
