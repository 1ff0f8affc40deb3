package prirono;

public interface ValueTransformer
{
	/**
	 * Builds a rate controller from the estimator history and the given limits.
	 */
	abstract RateController transform(AveragingEstimator history, double[] flowLimits);
	
	
}
