/*
 * Read-only view of an attachment: its content URL, a variant of that URL with a key, and its file
 * name.
 */
package com.norvivex.flex.features.emc.entities;

public interface IAttachment {
    String getContentURL();

    String getContentURLwithKey();

    String getFileName();
}
