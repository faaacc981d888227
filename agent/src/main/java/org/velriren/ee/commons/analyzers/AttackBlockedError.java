/*
 * The Error form of a blocked-request signal. call() returns the URL given at construction, and
 * withCaptcha sets a flag that isCaptcha reports. As an Error, it is not caught by catch blocks
 * for Exception.
 */
package org.velriren.ee.commons.analyzers;

import java.util.concurrent.Callable;

public class AttackBlockedError extends Error implements Callable<String>, AttackBlocked {
	
	private static final long serialVersionUID = 1925061037899270505L;
	private final String url;
    private boolean captcha;

	public AttackBlockedError(String msg, String url) {
		super(msg);
		this.url = url;
	}

	@Override
	public String call() {
		return url;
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
