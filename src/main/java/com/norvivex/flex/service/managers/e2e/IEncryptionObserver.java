/*
 * Callback told when the effective voice encryption state flips, with the new state.
 */
package com.norvivex.flex.service.managers.e2e;

import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IEncryptionObserver extends IServiceManagerObserver {

    void onVoiceEncryptionChanged(boolean enabled);
}
