/*
 * Mutable pair of a string value and an integer number. Both fields can be replaced after
 * construction through their setters.
 */
package org.velriren.ee.agent.core.analyzers.hardcoded;

class ValueRecord {

    private String value;
    private int number;

    ValueRecord(String value, int number) {
        this.value = value;
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
