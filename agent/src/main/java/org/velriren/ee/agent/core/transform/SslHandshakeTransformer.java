/*
 * Stand-in: the handshake hook that would add the SNI extension on a Java 6 JDK, whose TLS code
 * lacks it. No Java 6 JDK can be had here, so this transformer leaves every class unchanged.
 * AgentStarter adds it only when SslSupport reports the SNI_JDK_6 feature, which no Java 7 or
 * later JDK does.
 */
package org.velriren.ee.agent.core.transform;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

public class SslHandshakeTransformer implements ClassFileTransformer {

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        return null;
    }
}
