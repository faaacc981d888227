/*
 * Protection modes: any mode but OFF is active, and BLOCK and CAPTCHA block.
 */
package org.velriren.ee.commons.analyzers;

public enum ProtectionPolicy {
    OFF, MONITOR, BLOCK, CAPTCHA;
    public boolean isActive() {
        return this != OFF;
    }
    
    public boolean isBlock() {
        return this == BLOCK || this == CAPTCHA;
    }
    
}
