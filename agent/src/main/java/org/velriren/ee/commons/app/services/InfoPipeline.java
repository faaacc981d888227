package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * Takes what an application finds, on its way to the console and the toolbar.
 */
public interface InfoPipeline {

	/**
	 * @return whether the item was taken
	 */
	boolean addInfo(SecurityInfo info);
}
