package org.cyvadex.ios.nav.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check of the navigation core stays in force: without a key, with a short key, and with a key whose
 * token does not match, the validator does not start. Its option keys are hidden (empty) strings, so key, licence
 * code, deadline and token all read the one value stored under "".
 */
public class LicenseValidatorTest {

	private int instances;

	@Before
	public void clean() {
		ConfigManager.store.reset();
		instances = AbstractService.instanceCount;
	}

	@After
	public void restore() {
		LicenseValidator.strictMode = false;
		AbstractService.instanceCount = instances;
		ConfigManager.store.reset();
	}

	@Test
	public void refusesAMissingOrWrongKey() {
		LicenseValidator.strictMode = true;
		LicenseValidator validator = new LicenseValidator();
		assertFalse(validator.isOk());
		ConfigManager.store.putProperty("", "12345");
		assertFalse(validator.isOk());
		// refused before the token is compared: the strict mode counts nothing yet
		assertEquals(instances, AbstractService.instanceCount);

		// a key long enough, a licence code and a deadline: the token made from them does not match
		ConfigManager.store.putProperty("", "1234567890123");
		assertNull(ChecksumUtil.checksum("1234567890123", "1234567890123", 1234567890123L));
		assertFalse(validator.isOk());
		assertFalse(validator.isEnabled());
		assertEquals(instances + 1, AbstractService.instanceCount);
		assertNull(RegistryHub.find(LicenseValidator.class));
	}
}
