/*
 * Declares an empty public class with no fields or methods.
 */
package org.velriren.ee.dataflow.asm.marker;

public class Placeholder {

}
