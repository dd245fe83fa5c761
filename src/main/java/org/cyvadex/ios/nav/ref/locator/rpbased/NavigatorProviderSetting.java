/*
 * Replaces the navigator's point locator when a provider setting changes. NavigatorFactory builds
 * a PointLocator from the setting value, and a null result rejects the value while keeping the
 * current identifier. checkPair does the build at once, whereas check and validateKey only queue
 * this object on the navigator's worker. isReady repeats the build from the stored value, sets one
 * store property to an empty string and passes the registered FingerprintProvider's fingerprint to
 * the new identifier.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.ref.FingerprintProvider;

public class NavigatorProviderSetting implements PropertyValidator, Checkable {
    public final DivReferencePointNavigator navigator;
    /**
     * Last value passed to check or checkPair; isReady builds its locator from it, and it is null
     * until one of them has run.
     */
    public String value;

    public NavigatorProviderSetting(DivReferencePointNavigator owner) {
        navigator = owner;
    }

    @Override
    public final boolean validateKey(String key) {
        // Unlike check, this does not record a value, so isReady works from whatever value was
        // stored before. getWorker is not null-checked here, so a worker must exist.
        DivReferencePointNavigator.getWorker(navigator).enqueue(this);
        return true;
    }

    @Override
    public final boolean checkPair(String key, String newValue) {
        // Recorded before the build, so a rejected value is still what isReady sees next.
        value = newValue;
        PointLocator locator = NavigatorFactory.create(newValue);
        if (locator == null) {
            return false;
        }
        DivReferencePointNavigator.setIdentifier(navigator,locator);
        return true;
    }

    @Override
    public final boolean check(String key, String newValue) {
        this.value = newValue;
        DivReferencePointNavigator.getWorker(navigator).enqueue(this);
        return true;
    }

    @Override
    public final boolean isReady() {
        PointLocator locator = NavigatorFactory.create(this.value);
        if (locator == null) {
            return false;
        }
        DivReferencePointNavigator.setIdentifier(navigator,locator);
        // Runs only after a locator was built and before the provider lookup, so it happens even
        // when no FingerprintProvider is registered.
        ConfigManager.store.putProperty(messages[1], "");
        FingerprintProvider provider = (FingerprintProvider) RegistryHub.find(FingerprintProvider.class);
        if (provider == null) {
            DivReferencePointNavigator.getLog().warn(messages[0]);
            // Returns false with the new identifier already installed and the property already
            // written.
            return false;
        }
        // Passes the current fingerprint to the identifier installed just above.
        DivReferencePointNavigator.getIdentifier(navigator).covers(provider.getFingerprint());
        return true;
    }

    public static final String[] messages;

    // The messages are stored XOR-encoded.
    static {
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mod = i % 5;
                chars[i] = (char) (chars[i] ^ (mod == 0 ? 106 : mod == 1 ? 58 : mod == 2 ? 61 : mod == 3 ? 50 : 63));
            }
            messages[index] = new String(chars).intern();
        }
    }
}
