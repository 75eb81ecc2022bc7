/*
 * Serializable record of per-forest totals: the forest name, a user count, an elapsed time in
 * milliseconds, a container count and a preloading flag. Constructors set the name and totals, and
 * the container count is left at zero until setTotalContainers is called.
 */
package branobex.connector.activedirectory;

import java.io.Serializable;

public class ForestStats implements Serializable {

	long totalUsers = 0;
	long totalTimeInMilli = 0;

	/**
	 * No constructor sets this, so it stays 0 unless set afterwards.
	 */
	int totalContainers = 0;
	boolean preloadingEnabled = false;

	String forestName = null;

	public ForestStats(String forestName, long totalUsers,
			long totalTimeInMilli) {
		this.totalUsers = totalUsers;
		this.totalTimeInMilli = totalTimeInMilli;
		this.forestName = forestName;
	}

	/**
	 * Passes isMultiForest straight into preloadingEnabled; the three-argument form leaves that
	 * flag false.
	 */
	public ForestStats(String forestName, long totalUsers,
			long totalTimeInMilli, boolean isMultiForest) {
		this(forestName, totalUsers, totalTimeInMilli);
		setPreloadingEnabled(isMultiForest);
	}

	public long getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(long totalUsers) {
		this.totalUsers = totalUsers;
	}

	public long getTotalTimeInMilli() {
		return totalTimeInMilli;
	}

	public void setTotalTimeInMilli(long totalTimeInMilli) {
		this.totalTimeInMilli = totalTimeInMilli;
	}

	public int getTotalContainers() {
		return totalContainers;
	}

	public void setTotalContainers(int totalContainser) {
		this.totalContainers = totalContainser;
	}

	public boolean isPreloadingEnabled() {
		return preloadingEnabled;
	}

	public void setPreloadingEnabled(boolean preloadingEnabled) {
		this.preloadingEnabled = preloadingEnabled;
	}

}
