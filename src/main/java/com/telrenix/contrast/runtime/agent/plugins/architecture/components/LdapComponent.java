/*
 * Describes an LDAP directory as an "ldap" element whose body is the escaped url. Equality is
 * overridden to compare url alone, so two components with different host, port or vendor still
 * match.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture.components;

import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.StringUtil;

public class LdapComponent extends ArchitectureComponent {

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	String getBody() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<url>").append(HtmlEscaper.escape(url)).append("</url>");


		return sb.toString();
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean equals(Object other) {
		
		if (other == null)
			return false;
		
		if (!(other instanceof LdapComponent))
			return false;
		
		LdapComponent that = (LdapComponent) other;
		
		return StringUtil.equalsNullSafe(this.url, that.url);
	}
	
	@Override 
	public int hashCode() {
		// The url must be set first, because the field starts null and a null url makes this call
		// throw.
		return this.url.hashCode();
	}
	
	private String url;
	
	private static final String TYPE = "ldap";

}
