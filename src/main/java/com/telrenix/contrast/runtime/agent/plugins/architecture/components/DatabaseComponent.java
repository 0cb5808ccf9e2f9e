/*
 * Holds what is known about one database and renders it as a "db" element: the inherited start tag
 * carries host, port and vendor, and getBody adds url, user and name. Only url, user and catalog
 * reach the XML; options, schema, timeout, retries and database are kept but not serialized.
 * Equality and hashing are inherited, so two components match on host, port, type and vendor
 * alone.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture.components;

import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class DatabaseComponent extends ArchitectureComponent {
	
	private static final String LINE_SEPARATOR =
		    PrivilegedProperties.getSystemProperty( "line.separator" );
	

	/**
	 * String fields start empty and counts at zero, so a fresh component serializes without nulls.
	 */
	public DatabaseComponent() {
		super();
		this.options = "";
		this.schema = "";
		this.timeout = 0;
		this.retries = 0;
		
		this.catalog = "";
		this.database = "";
		this.url = "";
		this.user = "";
	}
	
	@Override 
	public String getType() {
		return TYPE;
	}
	
	public String getDatabase() {
		return database;
	}

	public void setDatabase(String catalog) {
		this.database = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getCatalog() {
		return catalog;
	}

	@Override
	String getBody() {
		
		StringBuilder sb = new StringBuilder();
		
		// A null catalog yields an empty name: url "jdbc:x", user "u" and catalog null give
		// "<url>jdbc:x</url>", a line separator, then "<user>u</user><name></name>".
		sb.append("<url>").append(HtmlEscaper.escape(url)).append("</url>")
			.append(LINE_SEPARATOR)
			.append("<user>").append(HtmlEscaper.escape(user)).append("</user>")
			.append("<name>").append(catalog == null ? "" : HtmlEscaper.escape(catalog))
			.append("</name>");

		return sb.toString();
	}

	String options;
	String schema;
	int timeout;
	int retries;
	
	String database;
	String catalog;

	// these are specific to database
	String url;
	String user;
	
	private static final String TYPE = "db";

}
