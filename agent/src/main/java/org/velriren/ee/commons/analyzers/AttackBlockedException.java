/*
 * A SecurityException that signals a blocked request, carrying a URL returned by call() and a
 * captcha flag. Its static helpers find such a signal inside a throwable through
 * ThrowableUtils.findCause and rethrow it.
 */
package org.velriren.ee.commons.analyzers;

import java.util.concurrent.Callable;

import org.velriren.ee.commons.ThrowableUtils;

/**
 * Exception thrown when a request is blocked.
 */
public class AttackBlockedException extends SecurityException implements Callable<String>, AttackBlocked {
	
	private static final long serialVersionUID = 1925061037899270505L;
	private final String url;
    private boolean captcha;

	public AttackBlockedException(final String msg, final String url) {
		super(msg);
		this.url = url;
	}

	@Override
	public String call() {
		return url;
	}

    public static AttackBlocked attack(Throwable t) {
        return ThrowableUtils.findCause(t, AttackBlocked.class);
    }

    /**
     * Rethrows only the two AttackBlocked classes shown here. Any other implementation, or null,
     * returns without throwing.
     */
    public static void throwAttack(AttackBlocked a) {
        if (a instanceof AttackBlockedException) {
            throw (AttackBlockedException) a;
        }
        if (a instanceof AttackBlockedError) {
            throw (AttackBlockedError) a;
        }
    }

    public static boolean isAttack(Throwable t) {
        return attack(t) != null;
    }

    @Override
    public boolean isCaptcha() {
        return captcha;
    }

    @Override
    public void withCaptcha() {
        this.captcha = true;
    }
}
