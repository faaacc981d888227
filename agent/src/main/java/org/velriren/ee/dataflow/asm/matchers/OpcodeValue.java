package org.velriren.ee.dataflow.asm.matchers;

/**
 * One visited instruction: its opcode and its operand (type name, int operand or a placeholder).
 */
public class OpcodeValue<V> {

    private final int opcode;
    private final V value;

    public OpcodeValue(int opcode, V value) {
        this.opcode = opcode;
        this.value = value;
    }

    public int getOpcode() {
        return opcode;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return opcode + ":" + value;
    }
}
