/*
 * Describes a remote HTTP endpoint as a "ws" element whose body is the escaped url. Equality comes
 * from the base class, so the url is not compared.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture.components;

import com.telrenix.contrast.runtime.util.HtmlEscaper;

public class WebServiceComponent extends ArchitectureComponent {

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	String getBody() {
		// body is the url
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

	String url = "";
	
	private static final String TYPE = "ws";
}
