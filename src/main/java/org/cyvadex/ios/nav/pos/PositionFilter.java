/*
 * Smooths a stream of positions with two independent constant-velocity Kalman filters, one for x
 * and one for y, after a short warm-up. filter drives everything. Its first calls pass samples
 * through while it stores a reference sample and seeds each axis with a position and a velocity.
 * Later calls predict and correct each axis, then feed the result to ConfidenceEstimator, and to
 * TrendDetector when enabled, to get the measurement noise used on the next call. The private
 * matrix helpers work on small dense arrays and return new arrays, except divide, which scales in
 * place.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.CommonConstants;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;

/**
	定位数据过滤
 */
public class PositionFilter
{
	/**
	 * Indexes 0 and 1 register the rate listener, 2 and 3 are read as boolean settings, and 4
	 * prefixes a log line.
	 */
	public static final String[] configKeys = {"", "", "", "", ""};

	public transient double[][] initialCovariance = new double[][]{{10.0, 0.0}, {0.0, 10.0}};
	public transient double[][] covariance = initialCovariance;
	public transient double[][] initialMeasurementNoise = new double[][]{{10.0, 0.0}, {0.0, 10.0}};
	public transient double[][] measurementNoise = initialMeasurementNoise;

	public transient double[] initialStateX = new double[]{0.0, 0.0};
	public transient double[] stateX = initialStateX;
	public transient double[] initialStateY = new double[]{0.0, 0.0};
	public transient double[] stateY = initialStateY;

	public transient double initialNoiseX = 0.7;
	public transient double noiseX = initialNoiseX;
	public transient double initialNoiseY = 0.7;
	public transient double noiseY = initialNoiseY;
	public final transient double minNoiseX = 0.01;
	public final transient double minNoiseY = 0.01;

	/**
	 * Each step advances position by 0.2 times velocity and carries velocity over unchanged,
	 * independent of timeStep.
	 */
	public final transient double[][] transitionMatrix = {{1.0, 0.2},{0.0, 1.0}};
	/**
	 * Used as 0.01 times its own outer product, so the added process covariance is [[4e-6, 4e-5],
	 * [4e-5, 4e-4]].
	 */
	public final transient double[] processNoise = {0.02, 0.2};
	/**
	 * Only the position component of each axis state is compared with the measurement.
	 */
	public final transient double[] measurementMatrix = {1.0, 0.0};
	public final transient double[][] identityMatrix = {{1.0, 0.0},{0.0, 1.0}};
	public transient double[] initialGain = new double[]{0.0, 0.0};
	public transient double[] gain = initialGain;

	public transient Position3D origin = new Position3D(Site.getOrigin());
	public transient Position3D lastPosition = origin;
	/**
	 * Warm-up counter: 0 resets, 2 stores a reference sample, 3 seeds the state, and above 3 the
	 * filter runs; it stops growing at 4.
	 */
	public transient int stepCount = 0;
	/**
	 * Keeps the gain from being computed by dividing by a vanishing innovation variance.
	 */
	public final transient double epsilon = Math.pow(10.0, -22.0);

	public transient ConfidenceEstimator innerFilter = new ConfidenceEstimator();
	public transient TrendDetector outlierFilter = new TrendDetector();

	public transient float timeStep = 1.0F;
	/**
	 * Fixed at construction; when true, the estimated noise also passes through TrendDetector.
	 */
	public final boolean refineEnabled;

	public PositionFilter()
	{
		super();

		// Registers a SampleRateListener only when this setting parses as true; Boolean.valueOf
		// treats any text other than "true", ignoring case, as false.
		if (Boolean.valueOf(ConfigManager.store.getOrDefault(configKeys[3], CommonConstants.FALSE_TEXT)))
			ConfigManager.store.putChecked(configKeys[0], configKeys[1],
					new SampleRateListener(this));

		refineEnabled = Boolean.parseBoolean(
				ConfigManager.store.getOrDefault(configKeys[2], CommonConstants.TRUE_TEXT));
	}

	/**
	 * 噪音评估
	 */
	private NoiseVariance estimateNoise(Position3D sample, Position3D previousSample, Position3D estimated)
	{
		NoiseVariance noiseVariance = innerFilter.estimate(sample, previousSample, estimated);

		if (refineEnabled)
			return outlierFilter.detect(sample, noiseVariance);

		return noiseVariance;
	}

	private double updateX(float value)
	{
		// 预测
		double[] predictedX = multiplyMatrixVector(transitionMatrix, stateX);
		// 预测误差
		double[][] predictedCovariance = add(multiply(multiply(transitionMatrix, covariance), transpose(transitionMatrix)), outer(scale(processNoise, 0.01), processNoise));

		double variance = noiseX + dot(multiplyVectorMatrix(measurementMatrix, predictedCovariance), measurementMatrix);

		double margin = value - dot(measurementMatrix, predictedX);
		// At or below epsilon, the gain left by the previous update of either axis is reused.
		if (variance > epsilon)
		{
			gain = multiplyMatrixVector(predictedCovariance, measurementMatrix);
			gain = divide(gain, variance);
		}

		double[] adjustedX = new double[stateX.length];
		for (int index = 0; index < predictedX.length; ++index)
			adjustedX[index] = predictedX[index] + (gain[index] * margin);

		// Covariance update (I − K·H)·P shrinks the position variance by the gain fraction.
		double[][] adjustedCovariance = outer(gain, measurementMatrix);
		adjustedCovariance = subtract(identityMatrix, adjustedCovariance);
		adjustedCovariance = multiply(adjustedCovariance, predictedCovariance);

		double estimatedX = dot(measurementMatrix, adjustedX);

		stateX = adjustedX;
		covariance = adjustedCovariance;
		return estimatedX;
	}

	/**
	 * Same cycle as updateX, but the y covariance lives in measurementNoise and the noise in
	 * noiseY; the gain field is shared with updateX.
	 */
	private double updateY(float value)
	{
		// 预测
		double[] predictedY = multiplyMatrixVector(transitionMatrix, stateY);
		// 预测误差
		double[][] predictedCovariance = add(multiply(multiply(transitionMatrix, measurementNoise), transpose(transitionMatrix)), outer(scale(processNoise, 0.01), processNoise));

		double variance = noiseY + dot(multiplyVectorMatrix(measurementMatrix, predictedCovariance), measurementMatrix);

		double margin = value - dot(measurementMatrix, predictedY);

		if (variance > epsilon)
		{
			gain = multiplyMatrixVector(predictedCovariance, measurementMatrix);
			gain = divide(gain, variance);
		}

		double[] adjustedY = new double[stateY.length];
		for (int index = 0; index < predictedY.length; ++index)
			adjustedY[index] = predictedY[index] + (margin * gain[index]);

		double[][] adjustedCovariance = outer(gain, measurementMatrix);
		adjustedCovariance = subtract(identityMatrix, adjustedCovariance);
		adjustedCovariance = multiply(adjustedCovariance, predictedCovariance);

		double estimatedY = dot(measurementMatrix, adjustedY);

		stateY = adjustedY;
		measurementNoise = adjustedCovariance;
		return estimatedY;
	}

	/**
	 * Sums over the length of b, so a must be at least as long.
	 */
	private double dot(double[] a, double[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < b.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	private double[][] transpose(double[][] mat)
	{
		double[][] result = new double[mat[0].length][mat.length];
		for (int r = 0; r < mat.length; r++)
			for (int c = 0; c < mat[0].length; c++)
				result[c][r] = mat[r][c];
		return result;
	}

	/**
	 * The inner dimension is taken from b's row count, so each row of a must be at least that
	 * long.
	 */
	private double[][] multiply(double[][] a, double[][] b)
	{
		double[][] result = new double[a.length][b[0].length];

		for (int r = 0; r < a.length; r++)
			for (int c = 0; c < b[0].length; c++)
			{
				double rowColSum = 0.0;

				for (int i = 0; i < b.length; i++)
					rowColSum += a[r][i] * b[i][c];

				result[r][c] = rowColSum;
			}

		return result;
	}

	private double[] multiplyVectorMatrix(double[] a, double[][] b)
	{
		double[] result = new double[b[0].length];

		for (int c = 0; c < b[0].length; c++)
		{
			double rowColSum = 0.0;
			for (int i = 0; i < a.length; i++)
				rowColSum += a[i] * b[i][c];
			result[c] = rowColSum;
		}

		return result;
	}

	private double[] multiplyMatrixVector(double[][] a, double[] b)
	{
		double[] result = new double[a.length];

		for (int r = 0; r < a.length; r++)
		{
			double rowColSum = 0.0;
			for (int i = 0; i < a[r].length; i++)
				rowColSum += a[r][i] * b[i];
			result[r] = rowColSum;
		}

		return result;
	}

	private double[][] add(double[][] a, double[][] b)
	{
		double[][] result = new double[a.length][a[0].length];
		for (int r = 0; r < a.length; r++)
			for (int c = 0; c < a[0].length; c++)
				result[r][c] = a[r][c] + b[r][c];
		return result;
	}

	private double[][] subtract(double[][] m1, double[][] m2)
	{
		double[][] result = new double[m1.length][m1[0].length];
		for (int r = 0; r < m1.length; r++)
			for (int c = 0; c < m1[0].length; c++)
				result[r][c] = m1[r][c] - m2[r][c];
		return result;
	}

	private double[] scale(double[] vector, double amount)
	{
		double[] scaledVector = new double[vector.length];
		for (int i = 0; i < vector.length; i++)
			scaledVector[i] = vector[i] * amount;
		return scaledVector;
	}

	/**
	 * Modifies and returns the given array; both callers pass a freshly built gain vector.
	 */
	private double[] divide(double[] vector, double amount)
	{
		for (int i = 0; i < vector.length; i++)
			vector[i] = vector[i] / amount;
		return vector;
	}

	private double[][] outer(double[] a, double[] b)
	{
		double[][] result = new double[a.length][b.length];
		for (int r = 0; r < a.length; r++)
			for (int c = 0; c < b.length; c++)
				result[r][c] = a[r] * b[c];
		return result;
	}

	/**
	 * Points the state fields back at their initial arrays and rebuilds both noise estimators,
	 * reapplying the current timeStep to the new ConfidenceEstimator.
	 */
	private void reset()
	{
		covariance = initialCovariance;
		measurementNoise = initialMeasurementNoise;
		stateX = initialStateX;
		stateY = initialStateY;
		noiseX = initialNoiseX;
		noiseY = initialNoiseY;
		gain = initialGain;

		lastPosition = origin;
		innerFilter = new ConfidenceEstimator();
		innerFilter.setScale(timeStep);
		outlierFilter = new TrendDetector();
	}

	public Position3D filter(final Position3D position)
	{
		// A null input returns null without advancing stepCount.
		if (position == null)
			return null;

		// This copy receives the filtered coordinates; its other fields keep the input's values.
		Position3D temp = new Position3D(position);

		if (stepCount == 0)
			reset();

		// Reference sample for the velocity estimate made on the next call.
		if (stepCount == 2)
			lastPosition = position;

		if (stepCount == 3)
		{
			stateX[0] = position.x;
			stateY[0] = position.y;

			// Elapsed time scaled by timeStep; with timeStep 1 and timestamps 200 apart, velocity
			// becomes Δx/200.
			float sampleDelta = Math.abs(
					position.timestamp - lastPosition.timestamp) * timeStep;

			// A gap of zero, or of 5000 or more, sets stepCount back to 2. The increment below
			// lifts it to 3, so the next sample retries seeding against this one.
			if (sampleDelta > 0.0F && sampleDelta < 5000.0F)
			{
				stateX[1] = (position.x - lastPosition.x) / sampleDelta;
				stateY[1] = (position.y - lastPosition.y) / sampleDelta;
				System.out.println(configKeys[4] + sampleDelta);
			}
			else stepCount = 2;

			lastPosition = position;
		}

		if (stepCount > 3)
		{
			temp.x = (float)updateX(position.x);
			temp.y = (float)updateY(position.y);
			// The noise measured on this step becomes noiseX and noiseY for the next update.
			NoiseVariance noiseVariance = estimateNoise(position, lastPosition, temp);
			noiseX = noiseVariance.getVarianceX();
			noiseY = noiseVariance.getVarianceY();
			lastPosition = position;
		}

		// During warm-up the caller's own object is marked valid and returned; afterwards the
		// filtered copy is returned.
		Position3D result = position;
		if (stepCount <= 3)
			++stepCount;
		else result = temp;

		result.valid = true;
		return result;
	}

	/**
	 * Static accessors used by SampleRateListener.
	 */
	public static float getTimeStep(PositionFilter instance)
	{
		return instance.timeStep;
	}

	public static void setTimeStep(PositionFilter instance, float value)
	{
		instance.timeStep = value;
	}

	public static ConfidenceEstimator getInnerFilter(PositionFilter instance)
	{
		return instance.innerFilter;
	}
}
