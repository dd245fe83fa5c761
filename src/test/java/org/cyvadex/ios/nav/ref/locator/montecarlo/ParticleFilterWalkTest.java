package org.cyvadex.ios.nav.ref.locator.montecarlo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.locator.AbstractPositionLocator;
import org.cyvadex.ios.nav.ref.locator.FallbackLocator;
import org.cyvadex.ios.nav.ref.locator.LocatorMode;
import org.cyvadex.ios.nav.ref.locator.MapModeListener;
import org.cyvadex.ios.nav.ref.locator.NearestNeighborFilter;
import org.cyvadex.ios.nav.ref.locator.PositionFilterChain;
import org.cyvadex.ios.nav.ref.locator.RpFixEvent;
import org.cyvadex.ios.nav.ref.locator.WeightUpdater;
import org.cyvadex.ios.nav.ref.locator.WeightedPositionFilter;
import org.junit.After;
import org.junit.Test;

/**
 * The particle filter (the Monte Carlo pipeline's stages, in its order) following a walk along the x axis, one
 * metre a cycle, from fingerprint fixes (sigma 1 m).
 * <p>
 * The option keys are hidden (empty) strings: every stage reads the one value stored under "". The map-mode stage
 * reads a mode name where the others read numbers, so no single value lets the pipeline's constructor run; the test
 * builds the stages under the values they read and sets their numbers through their own setters.
 */
public class ParticleFilterWalkTest {

	@After
	public void tearDown() {
		ConfigManager.store.reset();
	}

	@Test
	public void particlesFollowAWalkFromFingerprintFixes() {
		AbstractPositionLocator.random.setSeed(7);
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "10");
		PositionFilterChain pipeline = new PositionFilterChain(new MotionStateEstimator());
		MonteCarloLocator seed = new MonteCarloLocator();
		MonteCarloLocator.setSpread(seed, 2f);
		MonteCarloLocator.setSampleCount(seed, 200);
		PositionNoiseModel noise = new PositionNoiseModel();
		PositionNoiseModel.setPositionStdDev(noise, 1f);
		FallbackLocator motion = new FallbackLocator(noise, new VehicleMotionModel());
		WeightUpdater fixes = new WeightUpdater();
		WeightUpdater.setMinWeight(fixes, 10f);
		ParticleFilter resampler = new ParticleFilter();
		ParticleFilter.setParticleCount(resampler, 200);
		WeightedPositionFilter gps = new WeightedPositionFilter();
		NearestNeighborFilter candidates = new NearestNeighborFilter();
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "MAP");
		MapModeListener estimate = new MapModeListener();
		// the estimate is the weighted mean of the particles (after resampling they all weigh the same)
		MapModeListener.setMode(estimate, LocatorMode.MSSE);

		pipeline.addStage(seed);
		pipeline.addStage(motion);
		pipeline.addStage(gps);
		pipeline.addStage(candidates);
		pipeline.addStage(fixes);
		pipeline.addStage(estimate);
		pipeline.addStage(resampler);

		// no fix yet: no particles, no estimate
		pipeline.init();
		assertNull(pipeline.getLastPosition());

		Site site = new Site("Corridor", new PositionWGS84(48.1f, 11.5f));
		for (int step = 0; step <= 16; step++) {
			Position3D truth = new Position3D(step / 2f, 0, 0, site);
			pipeline.process(new RpFixEvent(truth, 1f));
			pipeline.init();
			Position3D position = pipeline.getLastPosition();
			assertNotNull(position);
			assertTrue(step + ": " + position, Math.hypot(position.x - truth.x, position.y) < 2);
		}
		// the weight of the last cycle is handed on as the pipeline's setting
		assertNotNull(pipeline.getSetting(""));
	}
}
