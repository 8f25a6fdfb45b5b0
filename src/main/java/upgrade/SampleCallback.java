/*
 * Callback that receives an index, a count and an energy array.
 */
package upgrade;

public interface SampleCallback {
	void onSamples(int index, int count, double[] energy);
}
