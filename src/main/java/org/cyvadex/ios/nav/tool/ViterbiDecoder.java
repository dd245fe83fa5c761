/*
 * Finds the most likely sequence of hidden states with the Viterbi algorithm. It scores with a
 * prior vector, a transition matrix and one DoubleRingBuffer model per state, whose values act as
 * emission scores. The constructor fixes the tuning constants, registers five configuration
 * listeners (one of them a StateCountListener that writes states), and then sizes the lattice from
 * states. trainCounts re-estimates prior and transition from a count matrix. viterbiPath fills the
 * probs and backPointers lattice and backtracks into path. The complement step fills only indices
 * 0 and 1, so the model behaves as two-state.
 */
package org.cyvadex.ios.nav.tool;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

public class ViterbiDecoder {

    public static final String[] strings;

    public final float decay;
    public final int depth;
    public final float weightDecay;
    public final float smoothing;
    public final boolean debug;
    public Logger logger;
    public double[][] transition;
    public double[] prior;
    public int iteration;
    public DoubleRingBuffer[] models;
    /**
     * Lattice length: the number of time steps decoded and the value each model buffer is built
     * with. It is set through StateCountListener, which forces values of 1 or less back to 5.
     */
    public int states;
    /**
     * Number of hidden states; prior, transition and models are sized from it.
     */
    public int size;
    public boolean wrap = false;
    public double[][] probs;
    public int[][] backPointers;
    public int[] path;
    public ValueChecker stateCountListener;
    public ValueChecker ratioListener;
    public ValueChecker decayListener;
    public ValueChecker weightListener;
    public ValueChecker pathListener;

    public ViterbiDecoder(final int size) {
        super();
        
        depth = 5;
        smoothing = 0.5f;
        decay = 0.98f;
        weightDecay = 0.98f;
        debug = false;
        
        this.size = size;
        
        logger = Logger.getLogger(ViterbiDecoder.class);
        prior = new double[size];
        transition = new double[size][size];
        models = new DoubleRingBuffer[size];

        stateCountListener = new StateCountListener(this);
        ratioListener = new RatioConfigListener(this);
        decayListener = new RatioValidator(this);
        weightListener = new GainSettingHandler(this);
        pathListener = new ConfigBooleanListener(this);
        
        // Each key comes from the strings table. Each default is the constant just set, except the
        // boolean listener, which uses Keys.FALSE_TEXT.
        ConfigManager.store.register(strings[2], Integer.toString(
        		depth), stateCountListener);
        ConfigManager.store.register(strings[4], Float.toString(
        		smoothing), ratioListener);
        ConfigManager.store.register(strings[3], Float.toString(
        		decay), decayListener);
        ConfigManager.store.register(strings[0], Float.toString(
        		weightDecay), weightListener);
        ConfigManager.store.register(strings[1], Keys.FALSE_TEXT,
                pathListener);
        
        // prior and transition are still all zero here, so this yields prior {0, 1} and transition
        // {{0, 1}, {1, 0}} until trainCounts runs.
        complementProbs();

        // states has been set by the registered listener
        probs = new double[size][states];
        backPointers = new int[size][states];
        path = new int[states];
        // Each model is built with states, the same width as the lattice columns, so every time
        // step has one model value per state.
        for (int i = 0; size != i; i++) {
        models[i] = new DoubleRingBuffer(states);
        }
        
    }

    /**
     * Derives the second entries from the first so that each two-element row sums to 1. Entries at
     * index 2 or higher are never touched.
     */
    private void complementProbs() {
    	prior[1] = 1 - prior[0];
    	transition[0][1] = 1 - transition[0][0];
    	transition[1][0] = 1 - transition[1][1];
	}

    // stats[i][j] holds the counts of transitions from state i to state j
    public void trainCounts(int[][] stats) {
        // iteration counts the calls and triggers the one-time adjustment below.
        iteration++;
        double total = 0.0f;
        int counts;
        StringBuffer buffer = new StringBuffer(strings[7].concat(
                Integer.toString(size)).concat(strings[13]).concat(Integer.toString(size)).concat(
                        strings[10]));
        if (iteration == 6) {
            // on the sixth round, move part of the off-diagonal counts onto the diagonal
            double shift = stats[0][1] / 1.5f;
            stats[0][0] += shift;
            stats[0][1] -= shift;
            shift = stats[1][0] / 1.5f;
            stats[1][1] += shift;
            stats[1][0] -= shift;
        }
        for (int i = 0; i < stats.length; i++) {
            counts = 0;
            for (int j = 0; j < stats[i].length; j++) {
                // counts is the row sum and total the grand sum. A row of all zeros makes the
                // diagonal 0/0, which is NaN in double arithmetic.
                counts += stats[i][j];
                total += stats[i][j];
                buffer.append(j == 0 ? strings[8] : strings[6]).append((double) stats[i][j]);
            }
            transition[i][i] = stats[i][i] / (double) counts;
        }
        // prior[0] is column 0's share of all counts. Example: stats {{8, 2}, {4, 6}} gives
        // transition[0][0] = 0.8, transition[1][1] = 0.6 and prior[0] = 12/20 = 0.6. The
        // complement then sets prior[1] = 0.4, transition[0][1] = 0.2 and transition[1][0] = 0.4.
        prior[0] = (stats[0][0] + stats[1][0]) / total;
        complementProbs();
        
        // The logged text lists the counts, then the prior, then the transition matrix, each
        // introduced by a label from strings.
        buffer.append(strings[12].concat(
        		Integer.toString(size)).concat(strings[9]));
        for (int i = 0, count = prior.length; count != i; i++) {
            buffer.append(i == 0 ? " " : strings[6]).append(prior[i]);
        }
        buffer.append(strings[11].concat(Integer.toString(
                size)).concat(strings[13]).concat(Integer.toString(size)).concat(
                        strings[10]));
        for (int i = 0, count = transition.length; count != i; i++) {
            for (int j = 0; j < transition[i].length; j++) {
                buffer.append(j == 0 ? strings[8] : strings[6]).append(transition[i][j]);
            }
        }
        buffer.append(strings[5]);
        logger.info(buffer);
    }

    /**
     * A startingState of 0 or more forces that state at time 0 with probability 1 and all others
     * at 0; a negative value uses prior instead. Returns the shared path array, which the next
     * call overwrites.
     */
    public int[] viterbiPath(final int startingState) {
        
        int state = 0;
        int nextState = 0;
        double maxProb = 0.0f;
        int index = states - 1;
        // With wrap set, model reads start at states - 1 and advance by states - 1 per step;
        // otherwise they start at 0 and advance by 1.
        int pos = wrap ? (states - 1) : 0;
        int inc = wrap ? (states - 1) : 1;

        for (int i = 0, count = size; i < count; i++) {
            probs[i][0] = (startingState >= 0 ? (startingState == i 
            		? 1.0f : 0.0f) 
                    : prior[i])
                    * models[i].get(pos);
            backPointers[i][0] = 0;
        }

        int jj;
        int ii;
        double myProb = 0.0;
        for (int i = 1; i < states; i++) {
            pos += inc;
            for (int j = 0, count = size; count != j; j++) {
                // Best predecessor for state j: ties keep the lowest index because the comparison
                // is strict.
                maxProb = probs[0][i - 1] * transition[0][j];
                int prevXJ0 = 0;
                for (int k = 1, limit = size; k < limit; k++) {
                    double v = probs[k][i - 1] * transition[k][j];
                    if (v > maxProb) {
                        maxProb = v;
                        prevXJ0 = k;
                    }
                }
                // Each cell is j's model value at the current position times the best predecessor
                // score.
                probs[j][i] = models[j].get(pos) * maxProb;
                backPointers[j][i] = prevXJ0;
            }
        }

        nextState = 0;
        // The final state is the argmax of the last column, again preferring the lowest index on
        // ties.
        maxProb = probs[0][index];
        jj = 1;
        ii = size;
        while (jj < ii) {
            myProb = probs[jj][index];
            if (myProb > maxProb) {
                maxProb = myProb;
                nextState = jj;
            }
            jj++;
        }
        path[index] = nextState;
        state = nextState;
        // Backtracking reads backPointers[state][index + 1] with index + 1 at least 1, so the
        // column 0 pointers are never read.
        while (index > 0) {
            index--;
            state = backPointers[state][index + 1];
            path[index] = state;
        }
        return path;
    }



    /**
	 * @return the logger of the given decoder
	 */
	public static Logger getLogger(final ViterbiDecoder decoder) {
		// These static accessors return the decoder's own logger and arrays, so changes made
		// through them affect the decoder.
		return decoder.logger;
	}

	/**
	 * @return the prior of the given decoder
	 */
	public static double[] getPrior(final ViterbiDecoder decoder) {
		return decoder.prior;
	}

	/**
	 * @return the transition of the given decoder
	 */
	public static double[][] getTransition(final ViterbiDecoder decoder) {
		return decoder.transition;
	}

	static {
	    // Builds the 14-entry strings table with the same position-modulo-5 XOR scheme. It fills
	    // slots 0 through 13 in order and publishes the table on the last pass.
	    String encoded = "";
	    String decoded = null;
	    int step = -1;
	    String[] result = new String[14];
	    decode: while(true) {
	        char[] chars = encoded.toCharArray();
	        for (int pos = 0, length = chars.length; length > pos; pos++) {
	            char c;
	            switch (pos % 5) {
                    case 0:
                        c = 41;
                        break;
                    case 2:
                        c = 38;
                        break;
                    case 3:
                        c = 38;
                        break;
                    case 1:
                        c = 95;
                        break;
                    default:
                        c = 74;
                        break;
                }
	            c = (char) (c ^ chars[pos]);
	            chars[pos] = c;
	        }
	        decoded = new String(chars).intern();
	        switch (step) {
	        	
                case 0:
	        		result[1] = decoded;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    result[2] = decoded;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    result[3] = decoded;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    result[4] = decoded;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    result[5] = decoded;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    result[6] = decoded;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    result[7] = decoded;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    result[8] = decoded;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    result[9] = decoded;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    result[10] = decoded;
                    encoded = "";
                    step = 10;
                    continue;
                case 10:
                    result[11] = decoded;
                    encoded = "";
                    step = 11;
                    continue;
                case 11:
                    result[12] = decoded;
                    encoded = "";
                    step = 12;
                    continue;
                case 12:
                    result[13] = decoded;
	                strings = result;
                    break decode;
                default:
                    result[0] = decoded;
                    encoded = "";
                    step = 0;
                    continue;
	        }
	    }
	}
}
