/*
 * Holds a de-duplicated set of SitemapUrl entries and serialises them as a <sitemap> XML fragment.
 * add and toXml both lock the set, so an addition never interleaves with serialisation.
 */
package com.telrenix.contrast.runtime.agent.plugins.sitemap;

import com.telrenix.contrast.runtime.util.PerfUtil;

import java.util.HashSet;
import java.util.Set;

public class Sitemap {

	private Set<SitemapUrl> urls = new HashSet<SitemapUrl>();

	public Sitemap() {
	}
	
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<sitemap>");
		long start = System.currentTimeMillis();
		synchronized (urls) {
			// Reports how long the thread waited to obtain the lock, timed from just before the
			// synchronized block.
			PerfUtil.timeSync("Sitemap.toXML()", start, System.currentTimeMillis());
			for (SitemapUrl url : urls) {
				sb.append(url.toXml());
			}
		}
		sb.append("</sitemap>");
		return sb.toString();
	}

	public boolean add(SitemapUrl url) {
		synchronized (urls) {
			return urls.add(url);
		}
	}
}
