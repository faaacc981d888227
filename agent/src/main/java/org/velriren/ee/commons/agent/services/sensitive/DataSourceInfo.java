package org.velriren.ee.commons.agent.services.sensitive;

import java.util.Set;

/**
 * A column of a data source and the classifiers that apply to it.
 */
public interface DataSourceInfo {

	String getId();

	Set<String> getClassifiers();

	String getApplicationName();
}
