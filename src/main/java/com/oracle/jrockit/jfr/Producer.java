/*
 * Holds a producer's name, description and URI, all fixed at construction.
 */
package com.oracle.jrockit.jfr;

public class Producer {
	public final String name, description, uri;

	public Producer(String name, String description, String uri) {
		this.name = name;
		this.description = description;
		this.uri = uri;
	}
}
