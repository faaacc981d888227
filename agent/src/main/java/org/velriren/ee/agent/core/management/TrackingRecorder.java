/*
 * Sends a per-user record of a classified value to the current application's info pipeline, with
 * the record's detail set by which tracking type the classifier carries.
 */
package org.velriren.ee.agent.core.management;

import java.util.Date;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.ClassifierRecord;
import org.velriren.ee.commons.agent.services.sensitive.TrackingType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;

public class TrackingRecorder {
	
	/**
	 * Does nothing without a user or an application. Row-level tracking takes precedence and
	 * includes the value and a timestamp; summary tracking sends only the classifier id, user and
	 * application name.
	 */
	public void recordTracking(String user, final TaintedObject<?> value, Classifier classifier) {
		if (user == null) {
			return;
		}
		if (classifier.hasTrackingType(TrackingType.ROW_LEVEL_ACCESS_PER_USER)) {
			Application application = ContextHolder.getApplication();
			if (application != null) {
				application.getInfoPipeline().addInfo(new ClassifierRecord(classifier.getId(), user, 
						application.getName(), value.getValueAsString(), new Date()));
			}
		} else if (classifier.hasTrackingType(TrackingType.SUMMARY_PER_USER)) {
			Application application = ContextHolder.getApplication();
			if (application != null) {
				application.getInfoPipeline().addInfo(new ClassifierRecord(classifier.getId(), user, 
						application.getName(), null, null));
			}
		}
	}

}
