package com.oracle.jrockit.jfr;

public class Producer {
	private final String name, description, uri;

	public Producer(String name, String description, String uri) {
		this.name = name;
		this.description = description;
		this.uri = uri;
	}

	public String getName() { return name; }

	public String getDescription() { return description; }

	public String getURI() { return uri; }
}
