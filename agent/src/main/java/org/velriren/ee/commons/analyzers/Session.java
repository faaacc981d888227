/*
 * Builds session attribute names as HDIV_, the constant name, an underscore and a suffix. For
 * example, CSRF_TOKEN with no suffix gives HDIV_CSRF_TOKEN_, and SessionAttribute objects are
 * created only through toAttribute.
 */
package org.velriren.ee.commons.analyzers;

public enum Session {
    DIGGEST, TOOLBAR, CSRF_TOKEN;
    
    public SessionAttribute toAttribute() {
        return toAttribute("");
    }
    
    public SessionAttribute toAttribute(String attName) {
        return new SessionAttribute("HDIV_" + this.name() + "_" + attName);
    }
    
    public class SessionAttribute {

        String name;
        private SessionAttribute(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
    }
}
