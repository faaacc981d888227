package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfoDTO;

/**
 * The sensitive data classifiers, the columns they apply to, and their settings.
 */
public interface SensitiveDataService {

	void loadConfiguration(String config);

	String toJson();

	Classifier getClassifier(String id);

	List<SensitivityInfoDTO> getInfo();

	Set<String> getTrackeableColumns();

	Set<DataSourceInfo> getDataSource(String sql);

	List<Classifier> getClassifications(String filter);

	boolean toggleClassifier(String id);

	void updateClassification(String columnName, String attribute);

	void removeClassifier(String id);

	void setClassifier(Classifier classifier);

	List<String> getTransformationTypes();

	List<String> getValueParserTypes();

	Map<String, String> getValueParserProperties(String classifierId, String type) throws ClassNotFoundException, IllegalAccessException;

	List<Classifier.Target> getValueParserTargets(String classifierId, String valueParserType) throws ClassNotFoundException;

	Map<String, String> getTransformationProperties(String classifierId, String type) throws ClassNotFoundException, IllegalAccessException;

	void updateClassifier(String classifierId, Map<String, Object> values);

	String getType(String suffix, Class<?> aClass);
}
