/*
 * Routes JSON4J accessor calls to the JsonNodeAspect methods of the same name, with the receiver
 * put in front as Object.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.source.JsonNodeAspect;

/**
 * Matches JSON lib. Apache Wink JSON4J
 *
 */
public class JsonNodeMatcher extends MethodMatcher {

    private static final String JSON_NODE_NAME = internalName(JsonNodeAspect.class);

	public static boolean matches(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        // get matches only on JSONArray; opt, getString and optString match on any owner.
        if (owner.equals("org/apache/wink/json4j/JSONArray") && name.equals("get")) {
            return matchDescriptor(context, JSON_NODE_NAME, name, owner, RECEIVER_DESC, desc, isInterface);
        } else if (name.equals("opt") || name.equals("getString") || name.equals("optString")) {         
            return matchDescriptor(context, JSON_NODE_NAME, name, owner, RECEIVER_DESC, desc, isInterface);
        }
        return false;
    }

}
