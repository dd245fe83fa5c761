package com.norvivex.flex.features.qr_scan;

import com.norvivex.flex.features.IActionSource;

/**
 * Registered in QRFeature.mListeners; on each scan its getActions receives the code's text.
 */
public interface IQRCodeScanedListener extends IActionSource {
}
