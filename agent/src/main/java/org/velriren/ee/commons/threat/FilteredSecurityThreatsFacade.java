package org.velriren.ee.commons.threat;

import java.util.HashSet;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * <p>
 * {@link SecurityThreatsFacade} implementation that saves all informations
 * returned from the attack components and it filters the vulnerabilities that
 * are repeated in a five minutes time span.
* </p>
 *
 */
public class FilteredSecurityThreatsFacade extends DefaultSecurityThreatsFacade {

	/**
	 * @param threatsLocation	Location of the Hdiv Console REST application for Threats submission. <br/>
	 *                        Example: 
	 *                        <pre>
	 *                        String serviceUrl = "https://consoleUrl:consolePort/console";
	 *                        </pre>
	 * @param devModeEnabled  Flag whether report is being sent from HDIV_CONSOLE_DEVMODE.
	 */
	public FilteredSecurityThreatsFacade(final String threatsLocation, final boolean devModeEnabled) {
		super(threatsLocation, devModeEnabled);
	}

	@Override
	SecurityThreats createThreats(final Runnable countingTask) {
		return new FilteredSecurityThreats(countingTask);
	}

	/**
	 * Drops a source-code vulnerability whose hash was already seen within the last five minutes.
	 */
	class FilteredSecurityThreats extends SecurityThreats {

		HashSet<Long> hashes = new HashSet<Long>();
		/**
		 * Starting at 0 makes the first check clear the empty set and start the window.
		 */
		long lastCleanupTime = 0L;

		public FilteredSecurityThreats(final Runnable countingTask) {
			super(countingTask);
		}

		@Override
		public boolean addInfo(final SecurityInfo securityData) {
			if (securityData instanceof SourceCodeVulnerability) {
				clearIfExpired();
				final boolean added = super.addInfo(securityData);
				if (added) {
					final Long hash = ((SourceCodeVulnerability) securityData).getHash();
					if (hashes.contains(hash)) {
						// The duplicate is removed from the list but the method still returns
						// true, so callers see it as accepted.
						vulnerabilities.remove(securityData);
					} else {
						hashes.add(hash);
					}
				}
				return added;
			} else {
				// Other kinds of information are not filtered.
				return super.addInfo(securityData);
			}
		}

		void clearIfExpired() {
			long currentTime = System.currentTimeMillis();
			// five minutes
			if (Math.abs(currentTime - lastCleanupTime) > 300000L) {
				clearHashes();
				lastCleanupTime = currentTime;
			}
		}

		void clearHashes() {
			hashes.clear();
		}
	}
}
