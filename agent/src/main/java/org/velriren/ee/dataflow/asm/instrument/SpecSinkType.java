/*
 * Builds bytecode visitors that report the constructor arguments of JDK key and parameter spec
 * classes to hard-coded sink callbacks. Each constant holds the dotted name of one spec class and
 * overrides createMethodVisitor to match that class's constructors by the name <init> and an exact
 * descriptor. A match goes through createSinkVisitor, which first gets the method's visitor from
 * the next ClassVisitor. It then wraps that visitor in a CallbackAdviceAdapter aimed at
 * HardCodedSinkAspect with a sink method name. Any other method gets null from the constant.
 */
package org.velriren.ee.dataflow.asm.instrument;

import java.security.spec.AlgorithmParameterSpec;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.function.Predicates;
import org.velriren.ee.dataflow.asm.aspects.sink.HardCodedSinkAspect;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter.CallbackOperand;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter.CallbackPhase;

/**
 * Hard coded sinks for specs.
 */
public enum SpecSinkType {
    /**
     * X509EncodedKeySpec: ([B)V is the byte[] constructor and goes to x509EncodedKeyInit1;
     * ([BLjava/lang/String;)V takes a byte[] and a String and goes to x509EncodedKeyInit2.
     */
    X509_ENCODED_KEY("java.security.spec.X509EncodedKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            // Only constructors qualify, and the descriptor must match exactly. The trailing Class
            // list repeats the descriptor's parameter types in order; for example, ([B)V gives
            // byte[].class.
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([B)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "x509EncodedKeyInit1", byte[].class);
                } else if (methodDesc.equals("([BLjava/lang/String;)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "x509EncodedKeyInit2", byte[].class, String.class);
                }
            }
            // Other constructors and all other methods get null from this constant.
            return null;
        }
    }, // java.security.spec.X509EncodedKeySpec

    /**
     * PKCS8EncodedKeySpec: the same two descriptors as the X509 entry, routed to
     * pkcs8EncodedKeyInit1 and pkcs8EncodedKeyInit2.
     */
    PKCS8_ENCODED_KEY("java.security.spec.PKCS8EncodedKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([B)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pkcs8EncodedKeyInit1", byte[].class);
                } else if (methodDesc.equals("([BLjava/lang/String;)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pkcs8EncodedKeyInit2", byte[].class, String.class);
                }
            }
            return null;
        }
    }, // java.security.spec.PKCS8EncodedKeySpec

    /**
     * ChaCha20ParameterSpec: ([BI)V means a byte[] and an int, reported to chacha20ParameterInit.
     */
    CHA_CHA_20_PARAMETER("javax.crypto.spec.ChaCha20ParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "chacha20ParameterInit", byte[].class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.ChaCha20ParameterSpec

    /**
     * DESedeKeySpec: only the byte[], int constructor ([BI)V is handled; a constructor taking just
     * a byte[] gets null.
     */
    DES_EDE_KEY("javax.crypto.spec.DESedeKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "desedeKeyInit", byte[].class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.DESedeKeySpec

    /**
     * DESKeySpec: as with DESede, only ([BI)V is matched, and it is reported to desKeyInit.
     */
    DES_KEY("javax.crypto.spec.DESKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "desKeyInit", byte[].class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.DESKeySpec

    /**
     * GCMParameterSpec: the int comes first, so (I[B)V lists int.class before byte[].class. The
     * four-argument (I[BII)V form adds two ints and goes to gcmParameterInit2.
     */
    GCM_PARAMETER("javax.crypto.spec.GCMParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("(I[B)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "gcmParameterInit1", int.class, byte[].class);
                } else if (methodDesc.equals("(I[BII)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "gcmParameterInit2", int.class, byte[].class, int.class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.GCMParameterSpec

    /**
     * IvParameterSpec: only the byte[], int, int form ([BII)V is matched; ([B)V gets null.
     */
    IV_PARAMETER("javax.crypto.spec.IvParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BII)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "ivParameterInit", byte[].class, int.class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.IvParameterSpec

    /**
     * PBEKeySpec takes a char[] first. ([C)V, ([C[BI)V and ([C[BII)V map to pbeKeyInit1, 2 and 3
     * with one, three and four parameter types.
     */
    PBE_KEY("javax.crypto.spec.PBEKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([C)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pbeKeyInit1", char[].class);
                } else if (methodDesc.equals("([C[BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pbeKeyInit2", char[].class, byte[].class, int.class);
                } else if (methodDesc.equals("([C[BII)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pbeKeyInit3", char[].class, byte[].class, int.class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.PBEKeySpec

    /**
     * PBEParameterSpec: ([BI)V goes to pbeParameterInit1. The form ending in
     * Ljava/security/spec/AlgorithmParameterSpec; goes to pbeParameterInit2, with
     * AlgorithmParameterSpec.class as its third type.
     */
    PBE_PARAMETER("javax.crypto.spec.PBEParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pbeParameterInit1", byte[].class, int.class);
                } else if (methodDesc.equals("([BILjava/security/spec/AlgorithmParameterSpec;)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "pbeParameterInit2", byte[].class, int.class, AlgorithmParameterSpec.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.PBEParameterSpec

    /**
     * RC2ParameterSpec: (I[BI)V is an int, a byte[] and an int, reported to rc2ParameterInit.
     */
    RC2_PARAMETER("javax.crypto.spec.RC2ParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("(I[BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "rc2ParameterInit", int.class, byte[].class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.RC2ParameterSpec

    /**
     * RC5ParameterSpec: (III[BI)V is three ints, a byte[] and an int, so five types in all.
     */
    RC5_PARAMETER("javax.crypto.spec.RC5ParameterSpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("(III[BI)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "rc5ParameterInit", int.class, int.class, int.class, byte[].class, int.class);
                }
            }
            return null;
        }
    }, // javax.crypto.spec.RC5ParameterSpec

    /**
     * SecretKeySpec: ([BIILjava/lang/String;)V is byte[], int, int, String for secretKeyInit1, and
     * ([BLjava/lang/String;)V is byte[], String for secretKeyInit2.
     */
    SECRET_KEY("javax.crypto.spec.SecretKeySpec") {
        @Override
        protected MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
            if (methodName.equals("<init>")) {
                if (methodDesc.equals("([BIILjava/lang/String;)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "secretKeyInit1", byte[].class, int.class, int.class, String.class);
                } else if (methodDesc.equals("([BLjava/lang/String;)V")) {
                    return createSinkVisitor(cv, access, methodName, methodDesc, signature, exceptions, "secretKeyInit2", byte[].class, String.class);
                }
            }
            return null;
        }
    }; // javax.crypto.spec.SecretKeySpec


    private static final String JAVA_SECURITY_SPEC_PACKAGE = "java.security.spec";
    private static final String JAVAX_CRYPTO_SPEC_PACKAGE = "javax.crypto.spec";

    /**
     * Fully qualified, dot-separated name of the spec class that a constant instruments; the
     * constructor sets it once.
     */
    public final String className;

    /**
     * Returns a clone of the array from values(), in declaration order with X509_ENCODED_KEY
     * first.
     */
    public static SpecSinkType[] copyOfValues() {
        return values().clone();
    }

    /**
     * Looks up by constant name, such as SECRET_KEY, not by className. An unknown name makes
     * Enum.valueOf throw IllegalArgumentException, and a null name throws NullPointerException.
     */
    public static SpecSinkType fromName(String name) {
        return Enum.valueOf(SpecSinkType.class, name);
    }

    SpecSinkType(String className) {
        this.className = className;
    }

    /**
     * Each constant returns a sink visitor for the constructors it recognises and null otherwise,
     * so a null result means no visitor was created here.
     */
    protected abstract MethodVisitor createMethodVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions);

    /**
     * Calls cv.visitMethod first so the method is emitted into the next visitor, then wraps that
     * visitor. The predicate joins ClassLoaderUtils.STATIC_METHOD_PREDICATE with a name match on
     * sinkMethod, and HardCodedSinkAspect is the callback class. The adapter is set to the
     * PARAMETERS operand and the ON_ENTER phase, and sinkTypes follows the constructor's parameter
     * order.
     */
    protected MethodVisitor createSinkVisitor(ClassVisitor cv, int access, String methodName, String methodDesc, String signature, String[] exceptions, String sinkMethod, Class<?> ... sinkTypes) {
        MethodVisitor mv = cv.visitMethod(access, methodName, methodDesc, signature, exceptions);
        MethodVisitor adapter = new CallbackAdviceAdapter(
                mv,
                access,
                methodName,
                methodDesc,
                Predicates.and(ClassLoaderUtils.STATIC_METHOD_PREDICATE, Predicates.methodNamed(sinkMethod)),
                HardCodedSinkAspect.class,
                sinkTypes
            ).setOperand(CallbackOperand.PARAMETERS).setCallbackPhase(CallbackPhase.ON_ENTER);
        return adapter;
    }
}
