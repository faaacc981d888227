/*
 * Immutable pair that holds a NoSQL document object together with the kind of store it belongs to.
 */
package org.velriren.ee.commons.analyzers.bytecode;

public class NoSQLDocument {
	
	private final Object document;
	private final Type type;
	
	public NoSQLDocument(Object document, Type type) {
		super();
		this.document = document;
		this.type = type;
	}
	public Object getDocument() {
		return document;
	}
	public Type getType() {
		return type;
	}
	
	public static enum Type{
		MONGO_DB
	}
	
}
