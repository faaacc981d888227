/*
 * Decides whether a setSecurityManager or getSecurityManager call in the method being instrumented
 * is handed to match with SystemAspect as the target. setSecurityManager is accepted anywhere once
 * its descriptor fits. getSecurityManager is accepted only when the context matches one of the
 * listed owner and method pairs. All other calls return false.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.SystemAspect;

/**
 * Instruments calls to the set/getSecurityManager methods.
 */
public class SecurityManagerHooks extends MethodMatcher {

	/**
	 * Internal (slash-separated) name of SystemAspect, passed to match as the owner of the
	 * replacement method.
	 */
	private static final String systemAspectClass = internalName(SystemAspect.class);

	/**
	 * Owner and method pairs that context.matchesAny tests before a getSecurityManager call is
	 * redirected. A getSecurityManager call made from any method not listed here is not hooked, so
	 * adding a pair widens the hook to that method.
	 */
	private static final MethodContext.MethodKey[] sinkMethodRefs = new MethodContext.MethodKey[] {
			new MethodContext.MethodKey("java/io/File", "canExecute"),
			new MethodContext.MethodKey("org/velriren/ee/dataflow/test/asm/aspects/sink/SystemAspectTest", "testNoService"),
			new MethodContext.MethodKey("org/velriren/ee/dataflow/test/asm/aspects/sink/SystemAspectTest", "testService"),
			new MethodContext.MethodKey("java/lang/ProcessBuilder", "start"),
			new MethodContext.MethodKey("sun/nio/fs/UnixFileSystemProvider", "checkAccess"),
			new MethodContext.MethodKey("java/net/DatagramSocket", "connectInternal"),
			new MethodContext.MethodKey("java/net/DatagramSocket", "receive"),
			new MethodContext.MethodKey("java/net/DatagramSocket", "bind"),
			new MethodContext.MethodKey("java/net/ServerSocket", "implAccept"),
			new MethodContext.MethodKey("java/net/HttpConnectSocketImpl", "connect"),
			new MethodContext.MethodKey("java/net/SocksSocketImpl", "connect"),
			new MethodContext.MethodKey("java/net/MulticastSocket", "send"),
			new MethodContext.MethodKey("java/net/MulticastSocket", "joinGroup"),
			new MethodContext.MethodKey("java/net/ServerSocket", "getInetAddress"),
			new MethodContext.MethodKey("java/net/ServerSocket", "bind"),
			new MethodContext.MethodKey("java/net/Socket", "init"),
			new MethodContext.MethodKey("java/net/Socket", "bind"),
			new MethodContext.MethodKey("java/net/URL", "openConnection"),
			new MethodContext.MethodKey("java/net/InetAddress", "getAllByName0"),
			new MethodContext.MethodKey("sun/nio/ch/AsynchronousServerSocketChannelImpl", "bind"),
			new MethodContext.MethodKey("sun/nio/ch/AsynchronousSocketChannelImpl", "bind"),
			new MethodContext.MethodKey("sun/nio/ch/DatagramChannelImpl", "bind"),
			new MethodContext.MethodKey("sun/nio/ch/DatagramChannelImpl", "send"),
			new MethodContext.MethodKey("sun/nio/ch/ServerSocketChannelImpl", "bind"),
			new MethodContext.MethodKey("sun/nio/ch/SocketChannelImpl", "bind")};

	/** App set/getSecurityManager methods called and redirects them to the aspect methods
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookSecurityManager(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {

		// The comparison ignores case, so a descriptor that differs only in letter case still
		// matches.
		if (name.equals("setSecurityManager") && desc.equalsIgnoreCase("(Ljava/lang/SecurityManager;)V")) {

			// The call's descriptor is passed twice, once as the original and once as the aspect's
			// descriptor, so the aspect method keeps the same shape, taking a SecurityManager and
			// returning void.
			return match(context, systemAspectClass, name, owner, desc, desc, external);

		} else if (name.contentEquals("getSecurityManager")) {

			// Only the name is checked for getSecurityManager, so any descriptor passes as long as
			// the enclosing method is one of sinkMethodRefs.
			if (context.matchesAny(sinkMethodRefs)) {
				return match(context, systemAspectClass, name, owner, desc, desc, external);

			}
		}
		// Reached for other names, for a setSecurityManager descriptor that does not fit, and for
		// getSecurityManager outside the listed methods.
		return false;
	}

}
