package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Registry of hard-coded values and of the values derived from them.
 */
public interface HardCodedObjects {

    <E> E addHardCodedField(E instance, String className, String fieldName);

    <E> E addHardCoded(E parameter, String className, int lineNumber);

    <E> E addIfInputIsHardCoded(E inputValue, Object parameterOfHardCoded);

    <E> HardCodedObject<E> get(E anObject);
}
