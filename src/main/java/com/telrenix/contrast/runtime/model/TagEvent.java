/*
 * Serializes a recorded method call as a tag-event XML element: an opening tag with the inherited
 * timestamp and the HTML-escaped thread description, then the shared body from getCommonXML, then
 * the closing tag.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class TagEvent extends CodeEvent {

  public TagEvent(UniqueMethod method, Object obj, Object[] paramValues,
      Object retValue) {
    super(method, obj, paramValues, retValue);
  }

  @Override
  public String toXML() {
    // Each tag line ends with the platform line separator.
    String separator = PrivilegedProperties.getSystemProperty("line.separator");
    StringBuilder xml = new StringBuilder();
    xml.append("<tag-event time=\"" + timestamp + "\" thread=\""
        + HtmlEscaper.escape(threadDesc) + "\">" + separator);
    xml.append(getCommonXML());
    xml.append("</tag-event>" + separator);

    return xml.toString();
  }

}
