/*
 * Adds callbacks into CommandExecAnalyzer to the public exec and start methods of the class being
 * rewritten. Every other method is returned as the next visitor produced it.
 */
package org.velriren.ee.agent.core.analyzers.runtime.command;

import java.io.File;
import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class ExecMethodInstrumenter extends ClassVisitor {

    public ExecMethodInstrumenter(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc,
    		final String signature, final String[] exceptions) {
        MethodVisitor inner = super.visitMethod(access, name, desc, signature, exceptions);
        // only instrument public methods
        if (Modifier.isPublic(access)) {
        	// exec overloads are matched by name alone, and each parameter is mapped to String,
        	// File or String[], with any other type treated as String[]. For Runtime.exec(String,
        	// String[], File) the array is {String, String[], File}, the same parameter list as
        	// the static exec(String, String[], File) callback.
        	if ("exec".equals(name) || "start".equals(name)) {
        		if ("exec".equals(name)) {
        			// map each exec parameter to String, File or String[]
        			Type[] types = Type.getArgumentTypes(desc);
            		Class[] clz = new Class[types.length];
            		for (int i = 0; i < clz.length; i++) {
            			if (types[i].getClassName().equals(String.class.getName())) {
            				clz[i] = String.class;
            			} else if (types[i].getClassName().equals(File.class.getName())) {
            				clz[i] = File.class;
            			} else {
            				clz[i] = String[].class;
            			}
            		}
            		inner = new CallbackAdviceAdapter(inner, access, name, desc, CommandExecAnalyzer.class, clz);
        		} else { // "start"
        			// ProcessBuilder.start takes no arguments, so the callback is execMethod with
        			// the THIS operand, pointing it at the ProcessBuilder instance itself.
        			inner = new CallbackAdviceAdapter(inner, access, name, desc,
        					CommandExecAnalyzer.selfType, CommandExecAnalyzer.execMethod)
        					.setOperand(CallbackAdviceAdapter.CallbackOperand.THIS);
        		}
        	}
        }
        return inner;
    }

}
