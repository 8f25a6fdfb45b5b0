/*
 * Callbacks for session start, range checks, actions, resets and id queries.
 */
package upgrade;

import actions.ActionEvent;

import device.QtilProperty;

public interface SessionCallbacks {
	void onSessionStart(QtilProperty param);

	boolean onRangeCheck(int id, long start, long len);

	void onAction(int code, ActionEvent.Data data);

	void onReset(int id);

	boolean onQuery(int id);
}
