package org.velriren.ee.dataflow.taint;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.api.DetailedTaintedObject;

/**
 * Takes snapshots at creation of the value as text, the ranges and the constructing stack, so
 * detailed reports stay available after the weakly held value is gone.
 */
public class StackTracedTaintedObject<T> extends BaseTaintedObject<T> implements DetailedTaintedObject<T> {

    TaintedObject<?> parent;
    StackTraceElement[] stack;

    String valueCopy;
    List<Range> rangesCopy;

    /**
     * Constructor that builds a new tained object derived from another one. The created object
     * becomes a child of that parent.
     *
     * @param value  a new value to assign to the tainted object
     * @param parent Other tainted object to form parent-child hierarchy
     * @param ranges tainted ranges of the value
     */
    public StackTracedTaintedObject(T value, TaintedObject<?> parent, List<Range> ranges) {
        super(value, parent, ranges);
        // Kept here because the base class copies data from the parent but does not store it. Null
        // for objects built from user input.
        this.parent = parent;
        // Copied eagerly because the base class only holds the value weakly and the ranges list
        // can change later.
        this.valueCopy = getValueAsString();
        this.rangesCopy = new ArrayList<>(ranges);
        // The captured trace includes this constructor's own frames at the top.
        this.stack = new Exception().getStackTrace();
    }


    /**
     * Constructor that builds the tainted object from the user input data
     *
     * @param httpParameterName Name of the header or parameter of the request related to the input
     * @param value             Value of the input
     * @param origin            Origin of the input
     * @param type              Type of the input
     */
    public StackTracedTaintedObject(String httpParameterName, T value, VulnerabilityOrigin origin, VulnerabilityOriginType type) {
        super(httpParameterName, value, origin, type);
        this.valueCopy = getValueAsString();
        // Here ranges is the single whole-value range added by the base constructor.
        this.rangesCopy = new ArrayList<>(ranges);
        this.stack = new Exception().getStackTrace();
    }


    @Override
    public TaintedObject<?> getParent() {
        return parent;
    }

    @Override
    public StackTraceElement[] getStack() {
        return stack;
    }

    @Override
    public String getValueCopyAsString() {
        return this.valueCopy;
    }

    @Override
    public List<Range> getRangesCopy() {
        return this.rangesCopy;
    }

}
