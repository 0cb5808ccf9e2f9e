package com.telrenix.contrast.runtime.agent.plugins.architecture.components;

import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.StringUtil;

/**
 * Base for a discovered remote component. Subclasses supply the XML element name and body, and
 * this class writes host, port and vendor as escaped attributes.
 */
public abstract class ArchitectureComponent {

	/**
	 * Fields start empty, not null, so a new instance serializes with empty attributes before any
	 * setter runs.
	 */
	public ArchitectureComponent() {
		remoteHost = "";
		remotePort = "";
		vendor = "";
	}

	/** Gets the remote host the application is interacting with. */
	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/** Gets the remote port the application is interacting with. */
	public String getRemotePort() {
		return remotePort;
	}
	
	public void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}
	
	/*
	 * Gets the vendor of the component. 
	 */
	public String getVendor() {
		return vendor;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/*
	 *  Gets the type of the component, and thus the element to use
	 *  when serializing into XML
	 */
	public abstract String getType(); 
	
	/*
	 * Serializes the component, all fields, to XML
	 */
	public String toXml() {
		
		// Example: a "ws" component with host "h", port "80" and an empty vendor gives <ws
		// remote-host="h" remote-port="80" vendor="">body</ws>. The body goes in unescaped, so
		// getBody must escape its own values.
		StringBuilder sb = new StringBuilder();
		String type = getType();
		
		sb.append("<").append(type);
		sb.append(" remote-host=\"").append(HtmlEscaper.escape(remoteHost));
		sb.append("\" remote-port=\"").append(HtmlEscaper.escape(remotePort));
		sb.append("\" vendor=\"").append(HtmlEscaper.escape(vendor));
		
		sb.append("\">").append(getBody());
		sb.append("</").append(type).append(">");
		
		return sb.toString();
	}
	
	/*
	 * Returns the body of the component XML
	 */
	abstract String getBody();

	protected StringBuilder appendAttribute(StringBuilder sb, String attr, String value, boolean last) {
		sb.append(attr).append("=\"")
			.append(HtmlEscaper.escape(value))
			.append("\"").append(" ");
		
		return sb;
	}
	
	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-multiplier hash over host, port and vendor, where a null field adds 0. Type
        // is left out, which is allowed because unequal objects may share a hash.
        result = prime * result + ((remoteHost == null) ? 0 : remoteHost.hashCode());
        result = prime * result + ((remotePort == null) ? 0 : remotePort.hashCode());
        result = prime * result + ((vendor == null) ? 0 : vendor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		
		// null or an incompatible type?  Not equal
		if (other == null || !(other instanceof ArchitectureComponent))
			return false;
		
		if (!(other.getClass().equals(other.getClass())))
			return false;
		
		ArchitectureComponent that = (ArchitectureComponent) other;
		
		// fields don't match?  Not equal
		if (!StringUtil.equalsNullSafe(this.remoteHost, that.remoteHost))
			return false;
		if (!StringUtil.equalsNullSafe(this.remotePort, that.remotePort))
			return false;
		// Type is compared too, so two subclasses with equal host, port and vendor are still
		// unequal.
		if (!StringUtil.equalsNullSafe(this.getType(), that.getType()))
			return false;
		if (!StringUtil.equalsNullSafe(this.vendor, that.vendor))
			return false;
		return true;
	}
	
	
	
	public String remoteHost;
	
	public String remotePort;
	
	String vendor;

	
	
}
