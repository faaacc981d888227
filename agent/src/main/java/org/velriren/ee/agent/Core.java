/*
 * Declares an empty class with no fields or methods.
 */
package org.velriren.ee.agent;

public class Core {
}
