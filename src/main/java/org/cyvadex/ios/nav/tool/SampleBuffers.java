package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Three buffers of the same size and an interval value.
 */
public class SampleBuffers {
    public RunningVariance inputBuffer;
    public RunningVariance historyBuffer;
    public RunningVariance outputBuffer;
    public double interval;
    public static boolean tracing;

    /**
     * Create a new instance with three buffers of the given size.
     * 
     * @param pSamplesDepth is the length of the buffers.
     * @param pSampleRate is stored as {@link #interval}.
     */
    public SampleBuffers(int pSamplesDepth, double pSampleRate) {
        boolean tracing = SampleBuffers.tracing;
        inputBuffer = new RunningVariance(pSamplesDepth);
        historyBuffer = new RunningVariance(pSamplesDepth);
        outputBuffer = new RunningVariance(pSamplesDepth);
        interval = pSampleRate;
        if (tracing) {
            AbstractService.instanceCount++;
        }
    }
}
