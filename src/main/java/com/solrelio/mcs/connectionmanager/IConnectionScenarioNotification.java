/*
 * Callback contract for a ConnectionScenario's progress: a new step reached, a drop to a step, or
 * completion, each given with the connection method, peer device and data layer involved.
 */
package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Told by a ConnectionScenario as its steps connect and drop.
 */
public interface IConnectionScenarioNotification {
	boolean onNewConnectionStepReached(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
			IMCSDataLayer layer, int step);

	void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
			IMCSDataLayer layer);

	boolean onConnectionDropToStep(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
			IMCSDataLayer layer, int step);
}
