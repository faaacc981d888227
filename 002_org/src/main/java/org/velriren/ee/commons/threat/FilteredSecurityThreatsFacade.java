package org.velriren.ee.commons.threat;

import java.util.HashSet;

import org.velriren.ee.commons.app.SecurityInfo;

public class FilteredSecurityThreatsFacade extends DefaultSecurityThreatsFacade {

	public FilteredSecurityThreatsFacade(String url, boolean dev) {
		super(url, dev);
	}

	@Override
	SecurityThreats doCreateThreats(Runnable counters) {
		return new FilteredSecurityThreats(counters);

	}

	/**
	 * Filter that only sends each source code vulnerability (by hash) once
	 *
	 */
	class FilteredSecurityThreats extends SecurityThreats {

		HashSet<Long> alreadySent = new HashSet<Long>();
		long lastTime = 0;

		public FilteredSecurityThreats(Runnable counter) {
			super(counter);
		}

		@Override
		public boolean addInfo(SecurityInfo info) {
			if (info instanceof SourceCodeVulnerability) {

				// Dedup memory is cleared every five minutes, so a repeated vulnerability is
				// reported again after that.
				clearIfNeeded();
				boolean added = super.addInfo(info);

				if (added) {
					Long hash = ((SourceCodeVulnerability) info).getHash();

					if (alreadySent.contains(hash)) {
						// A hash already sent is dropped from the batch, but the call still
						// returns what super reported.
						vulnerabilities.remove(info);
					} else {

						alreadySent.add(hash);
					}
				}

				return added;
			} else {
				return super.addInfo(info);
			}
		}

		void clearIfNeeded() {
			long current = System.currentTimeMillis();
			//5 minutes
			if (Math.abs(current - lastTime) > 5 * 60 * 1000) {
				clear();
				lastTime = current;
			}
		}

		void clear() {
			alreadySent.clear();
		}

	}
}
