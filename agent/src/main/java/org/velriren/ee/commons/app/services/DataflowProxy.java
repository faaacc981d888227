/*
 * Declares the agent's dataflow service: marking parameter keys or origin types as protected,
 * exposing an info pipeline, and fixing the ASM API level once, when the interface is initialized.
 */
package org.velriren.ee.commons.app.services;

import java.util.Set;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

public interface DataflowProxy {

    int API = ASMVersionInitializer.getVersion();

    void markHdivProtected(String[] paramKeys);

    void markHdivProtected(Set<VulnerabilityOriginType> origins);

    InfoPipeline getInfoPipeline();

    class ASMVersionInitializer {
        public static int getVersion() {
            Integer asmVersion = Integer.getInteger("hdiv.asm.api");

            if (asmVersion != null) {  // ASM API level requested through a system property
                try {
                    // A property value such as 9 is looked up reflectively as the Opcodes field
                    // ASM9; if no such field exists, ASM8 is used.
                    return Opcodes.class.getField("ASM" + asmVersion).getInt(null);
                } catch (Exception e) {
                    return Opcodes.ASM8;
                }
            }
            return Opcodes.ASM8; // ASM8 API level
        }
    }
}
