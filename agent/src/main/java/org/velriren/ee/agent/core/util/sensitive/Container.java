package org.velriren.ee.agent.core.util.sensitive;

import java.util.List;
import java.util.Set;

import lib.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfo;

/**
 * JSON form of the sensitive data configuration: the classifiers and the per-column sensitivity
 * infos.
 */
public class Container {

	@JsonDeserialize(contentAs = ClassifierAdapter.class)
	private List<Classifier> classifiers;

	private Set<SensitivityInfo> sensitivityInfo;

	public List<Classifier> getClassifiers() {
		return classifiers;
	}

	public void setClassifiers(List<Classifier> classifiers) {
		this.classifiers = classifiers;
	}

	public Set<SensitivityInfo> getSensitivityInfo() {
		return sensitivityInfo;
	}

	public void setSensitivityInfo(Set<SensitivityInfo> sensitivityInfo) {
		this.sensitivityInfo = sensitivityInfo;
	}
}
