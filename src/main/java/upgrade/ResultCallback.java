/*
 * Callback that passes back a result object with its ButtonConfig.
 */
package upgrade;

import model.ButtonConfig;

public interface ResultCallback {
	void deliver(ButtonConfig button, Object result);
}
