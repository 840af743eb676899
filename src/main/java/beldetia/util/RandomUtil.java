package beldetia.util;

public class RandomUtil {

	/**
	 * return randomly an integer between 0 and (weights.length-1) based on weights.
	 */
	public static int random(double[] weights) {
		double sum = 0;
		for (double weight : weights) {
			sum += weight;
		}
		
		double randomValue = Math.random() * sum;
		
		int ret = 0;
		double wsum = weights[0];
		// Walks the cumulative weights: for {1,3} the sum is 4, a draw up to 1 picks 0, and above
		// 1 picks 1.
		while (wsum < randomValue) {
			wsum += weights[++ret];
		}

		return ret;
	}
	
	/**
	 * return randomly an element of the given array based on weights.
	 */
	public static int random(double[] weights, int[] values) {
		return values[random(weights)];
	}
}
