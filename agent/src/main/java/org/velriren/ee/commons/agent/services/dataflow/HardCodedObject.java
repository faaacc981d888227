package org.velriren.ee.commons.agent.services.dataflow;

/**
 * A value written in the application code, with the class and the line or field that holds it.
 */
public interface HardCodedObject<T> {

    T getValue();

    String getClassName();

    int getLineNumber();

    String getFieldName();

    void setFieldName(String fieldName);
}
