/*
 * Callback that receives a feature id with its value.
 */
package upgrade;

import feature.FeatureId;

public interface StateCallback {
	void onStateChanged(FeatureId fid, Object value);
}
