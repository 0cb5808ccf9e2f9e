/*
 * Wraps one URL string and escapes it through HtmlEscaper when rendered as <url> XML. Equality and
 * hashing use the raw string, so two instances with the same URL collapse to one entry in a hash
 * set.
 */
package com.telrenix.contrast.runtime.agent.plugins.sitemap;

import com.telrenix.contrast.runtime.util.HtmlEscaper;

public class SitemapUrl {
	String url;

	public SitemapUrl(String url) {
		// Rejecting null means equals and hashCode can always dereference url.
		if (url == null)
			throw new IllegalArgumentException("URL can't be null");
		this.url = url;
	}

	public String toXml() {
		return "<url>" + HtmlEscaper.escape(url) + "</url>";
	}

	public boolean equals(Object o) {
		if (o instanceof SitemapUrl) {
			SitemapUrl su = (SitemapUrl) o;
			return this.url.equals(su.url);
		}
		return false;
	}
	
	public int hashCode() {
		return url.hashCode();
	}
}
