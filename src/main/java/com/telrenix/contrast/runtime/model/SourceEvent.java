package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventHelper;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

/**
 * Captures information about an untrusted data source.
 * 
 */
@DontObfuscate
public class SourceEvent extends CodeEvent {
    private UntrustedDataSource source;

    /**
     * Create an untrusted data source event instance.
     * 
     * @param source The untrusted data rule.
     * 
     * @param signature The signature of the called method.
     * 
     * @param object The instance of the object to which the method was called.
     * 
     * @param args The arguments passed to the method.
     * 
     * @param output The object returned by the method.
     * 
     * @param marked Which value is untrusted: "O" for the object, "R" for the
     *            returned value, otherwise a 1-based parameter position after
     *            the first character.
     */
    public SourceEvent(UntrustedDataSource source, UniqueMethod signature, Object object,
            Object[] args, Object output, String marked) {
        // The constructor gives the event one range from 0 to the length of whichever value marked
        // selects.
        super(signature, object, args, output);
        this.source = source;
        // add tags for all of the arguments that are marked as untrusted
        TagRange currentRange = null;
        try {
            int max = 0;
            // A null marked fails the "O" and "R" checks and then throws on substring. That
            // exception, like a NumberFormatException or a bad args index, is not caught and
            // escapes the constructor.
            if ("O".equals(marked))
                max = EventHelper.getLength(object);
            else if ("R".equals(marked))
                max = EventHelper.getLength(output);
            else {
                // TODO: add support for Concerned params
                max = EventHelper.getLength(args[Integer.parseInt(marked.substring(1)) - 1]);
            }
            currentRange = new TagRange(0, max);
        } catch (InvalidTagRangeException e) {
            // If the range is rejected, the event is left with no tags, and only the log records
            // it.
            logger.error("Problem adding range to source event", e);
        }
        if (currentRange != null) {
            this.getTagRanges().add(currentRange);
        }
    }

    /**
     * @return the untrusted data source
     */
    public UntrustedDataSource getSource() {
        return source;
    }

    /**
     * @see com.telrenix.contrast.runtime.model.CodeEvent#toXML()
     * @return String of XML representation of this object
     */
    @Override
    public String toXML() {
        String eol = PrivilegedProperties.getSystemProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        // This always writes type "Creation", using the same element name as PropagationEvent.
        sb.append("<propagation-event time=\"" + timestamp + "\" type=\"" + "Creation"
                + "\" thread=\"" + HtmlEscaper.escape(threadDesc) + "\">" + eol);
        sb.append(getCommonXML());

        sb.append("</propagation-event>" + eol);
        return sb.toString();
    }

    /** Class logger instance */
    private static final Logger logger = Logger.getLogger(SourceEvent.class);

}
