/*
 * Carries one method's rewrite state between the adapter and the matchers. The method's identity,
 * next visitor, listener and aspect set are fixed at construction, while line, opcode and
 * pendingOperands are overwritten by the adapter as instructions are visited. matchesAny lets a
 * matcher check whether the method being rewritten is one of a given list.
 */
package org.velriren.ee.dataflow.asm.matchers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;

/**
 * Contains the mutable state needed by matching classes in the dataflow subsystem.
 *
 */
public class MethodContext {

    public final MethodVisitor visitor;

    public final String owner;
    public final String name;
    public final String descriptor;
    public final List<OpcodeValue<?>> pendingOperands;
    public final Consumer<ClassHookAdapter.HookMarker> listener;
    /**
     * Stays -1 until the first line number entry of the method is visited.
     */
    public int line = -1;
    public int opcode;
    public final Set<AspectType> aspects;
    public boolean analyzed;
    public boolean external;

    /**
     *
     * @param owner the class being analyzed
     * @param name the method being analyzed
     * @param desc descriptor of the method being analyzed
     */
    public MethodContext(MethodVisitor mv, String owner, String name, String desc, Consumer<ClassHookAdapter.HookMarker> listener, Set<AspectType> aspects, boolean external) {
        // external is set only through this constructor; the six-argument one leaves it false.
        this(mv, owner, name, desc, listener, aspects);
        this.external = external;
    }

    public MethodContext(MethodVisitor mv, String owner, String name, String desc, Consumer<ClassHookAdapter.HookMarker> listener, Set<AspectType> aspects) {
        this.visitor = mv;
        this.owner = owner;
        this.name = name;
        this.descriptor = desc;
        this.pendingOperands = new ArrayList<>();
        this.listener = listener;
        this.aspects = aspects;
    }

    /**
     * Compares owner and name only, so every overload of a listed method matches; with no keys the
     * result is false.
     */
    public boolean matchesAny(final MethodKey ... keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].owner.equals(owner) && keys[i].name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Owner and method name pair used by matchesAny; no descriptor is held.
     */
    public static class MethodKey {

        String owner;
        String name;

        public MethodKey(String owner, String name) {
            this.owner = owner;
            this.name = name;
        }
    }


}
