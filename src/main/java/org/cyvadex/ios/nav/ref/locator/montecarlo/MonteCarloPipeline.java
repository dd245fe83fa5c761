/*
 * Assembles the Monte Carlo localisation chain by handing a final estimator (a
 * MotionStateEstimator by default) to the chain and adding seven stages in a fixed order. The
 * second stage wraps a noise model and a vehicle motion model. Building a pipeline can also invert
 * the shared MotionState.debugMode flag, which the other classes here read on every call.
 */
package org.cyvadex.ios.nav.ref.locator.montecarlo;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.locator.AbstractPositionLocator;
import org.cyvadex.ios.nav.ref.locator.FallbackLocator;
import org.cyvadex.ios.nav.ref.locator.MapModeListener;
import org.cyvadex.ios.nav.ref.locator.NearestNeighborFilter;
import org.cyvadex.ios.nav.ref.locator.PositionFilterChain;
import org.cyvadex.ios.nav.ref.locator.WeightUpdater;
import org.cyvadex.ios.nav.ref.locator.WeightedPositionFilter;

/**
 * Creates a chain of components for MCL.
 *
 */
public class MonteCarloPipeline extends PositionFilterChain {

    public MonteCarloPipeline() {
        this(new MotionStateEstimator());
    }

    /**
     * Constructor
     *
     * @param estimator
     *            the final estimator for the pipeline.
     */
    public MonteCarloPipeline(
            AbstractPositionLocator<? extends Position3D> estimator) {

        super(estimator);

        /*
         * Setup the pipeline.
         */
        addStage(new MonteCarloLocator());
        // Building the VehicleMotionModel here bumps AbstractService.instanceCount when debugMode
        // is already set, and the check below reads that count.
        addStage(new FallbackLocator(new PositionNoiseModel(),
                new VehicleMotionModel()));
        addStage(new WeightedPositionFilter());
        addStage(new NearestNeighborFilter());
        addStage(new WeightUpdater());
        addStage(new MapModeListener());
        addStage(new ParticleFilter());

        // Each construction that sees a non-zero count inverts the flag, so two such pipelines
        // leave it where it started.
        if (AbstractService.instanceCount != 0) {
            MotionState.debugMode = !MotionState.debugMode;
        }
    }
}
