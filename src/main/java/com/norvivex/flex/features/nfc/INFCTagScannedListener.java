/*
 * Marks an action source that NfcFeature asks for actions, by tag text, whenever an NFC tag is
 * scanned.
 */
package com.norvivex.flex.features.nfc;

import com.norvivex.flex.features.IActionSource;

public interface INFCTagScannedListener extends IActionSource {
}
