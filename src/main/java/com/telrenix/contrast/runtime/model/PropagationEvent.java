/*
 * Represents a method call that passes tracked string data from its inputs to its output, and
 * works out which character ranges of the output carry tags. The constructor reads up to three
 * integer parameters of the call, chosen through the Propagator's command arguments, into
 * firstArg, secondArg and thirdArg. updateTags then picks a branch from the Propagator's command
 * and the number of command arguments. It copies the tag ranges of the input and result events,
 * trims, shifts, inserts, removes or explodes them, and adds them to this event's tagRanges. toXML
 * and toShortString label the event with the propagator type.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventHelper;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.util.Arrays;

@DontObfuscate
public class PropagationEvent extends CodeEvent {

	private static final Logger logger = Logger
			.getLogger(PropagationEvent.class);

	/**
	 * May be null. The constructor, toXML and toShortString allow that, but updateTags
	 * dereferences it at once and needs a non-null propagator.
	 */
	private Propagator propagator;
	/**
	 * Integer parameter values taken from the call's arguments. Each stays 0 when the propagator
	 * is null, has no command arguments, or has fewer than its position needs; for example, with
	 * two command arguments thirdArg is 0.
	 */
	private int firstArg;
	private int secondArg;
	private int thirdArg;

	public PropagationEvent(Propagator p, UniqueMethod signature, Object object, Object[] args,
			Object output) {
		super(signature, object, args, output);
		propagator = p;
        if (p != null) {
            if (p.getCommandArguments() != null) {
                if (p.getCommandArguments().length >= 1) {
                    firstArg = p.getParameterValue(0, args);
                }
                if (p.getCommandArguments().length >= 2) {
                    secondArg = p.getParameterValue(1, args);
                }
                if (p.getCommandArguments().length >= 3) {
                    thirdArg = p.getParameterValue(2, args);
                }
            }
        }
	}

	/**
	 * @return the propagator
	 */
	public Propagator getPropagator() {
		return propagator;
	}

	/**
	 * @see com.telrenix.contrast.runtime.model.CodeEvent#toXML()
	 * @return The representation of the PropagationEvent in valid XML
	 */
	@Override
	public String toXML() {
		String eol = PrivilegedProperties.getSystemProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		String type;
		// With no propagator the event is labelled Creation, the same label SourceEvent writes.
		// Only threadDesc goes through HtmlEscaper; timestamp and type are inserted as they are.
		if (propagator != null) {
			type = propagator.getType().toString();
		} else {
			type = "Creation";
		}
		sb.append("<propagation-event time=\"" + timestamp + "\" type=\""
				+ type + "\" thread=\"" + HtmlEscaper.escape(threadDesc) + "\">"
				+ eol);
		sb.append(getCommonXML());

		sb.append("</propagation-event>" + eol);

		return sb.toString();
	}

    /**
     * Update the string tag ranges for this propagation event. The tag range
     * update algorithm takes a guess based on the known functionality of
     * the command arguments.
     * 
     * @param targetObject
     *            The object on which the method was invoked
     * @param input The string event for the string that was passed in
     *            instance
     * @param output
     *            The object that was returned by the method
     * @param resultEvent
     *            The string event associated with the string that was
     *            returned
     * @throws InvalidTagRangeException
     */
    public void updateTags(Object targetObject, CodeEvent input, Object output, CodeEvent resultEvent) throws InvalidTagRangeException {
        // This count of command arguments, not the number of call arguments, selects the variant
        // in each switch below. A count with no matching case leaves this event's tagRanges
        // unchanged.
        int arguments = 0;
        String[] args = propagator.getCommandArguments();
        if (args != null)
            arguments = args.length;
        TagRanges currentString = null;
        TagRanges currentObject = null;
        // The input's and result's ranges are cloned, so trim, shift and the other operations act
        // on the copies rather than on the TagRanges objects held by those events. A null event
        // counts as an empty set of ranges.
        if (input != null) {
            currentObject = (TagRanges) input.getTagRanges().clone();
        } else {
            currentObject = new TagRanges();
        }
        TagRanges resultObject = null;
        if (resultEvent != null) {
            resultObject = (TagRanges) resultEvent.getTagRanges().clone();
        } else {
            resultObject = new TagRanges();
        }

        // Commands are compared with equals, so a null command matches no branch and falls through
        // to the final else, which explodes the ranges over the output.
        if (Propagator.Command.KEEP.equals(getPropagator().getCommand())) {
            // Trace lines are written only when the configured log level is 0 or lower.
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Keep");
            switch (arguments) {
                case 0:
                    // All tags are carried over to the resulting string
                    // example: new LowerCase().transform(upper);
                    this.tagRanges.addAll(currentObject);
                    break;
                case 1:
                    logger.error("Attempt to KEEP with 1 parameter. Only 0 is valid. "
                            + Arrays.asList(this.propagator.getCommandArguments()));
                    break;
                case 2:
                    logger.error("Attempt to KEEP with 2 parameters. Only 0 is valid. "
                            + Arrays.asList(this.propagator.getCommandArguments()));
                    break;
            }
        } else if (Propagator.Command.APPEND.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Append");
            switch (arguments) {
                case 0:
                    // All tags from second string are appended to the
                    // resulting string
                    int stringLength = EventHelper.getLength(output);
                    int currentObjectLength = EventHelper.getLength(targetObject);
                    // Example: a target of length 3 and an output of length 6 give a shift of 3
                    // for the input ranges before both copies are added.
                    currentObject.shift(stringLength - currentObjectLength);
                    this.tagRanges.addAll(currentObject);
                    this.tagRanges.addAll(resultObject);
                    break;
                case 1:
                    // example: new StringBuilder(s1).append(s2,2);
                    // example: new StringBuilder(s1).append(s2,0,2);
                    logger.error("Attempt to APPEND with 1 parameter. Only 0, 2, and 3 are valid");
                    break;
                // Example: firstArg 2, secondArg 5 and an output of length 10 give
                // partialAppendLen 3 and amount 7, so the input ranges are trimmed to 2..5 and
                // shifted by 7.
                case 2:
                    // example: new
                    // StringBuilder(s1).append(s2,2,3);
                    int newLen = EventHelper.getLength(output);
                    int partialAppendLen = secondArg - firstArg;
                    int amount = newLen - partialAppendLen;
                    currentObject.trim(firstArg, secondArg);
                    currentObject.shift(amount);
                    this.tagRanges.addAll(currentObject);
                    this.tagRanges.addAll(resultObject);
                    break;
                case 3:
                    // example: new
                    // StringBuilder(s1).insert(12,s2,2,3);
                    newLen = EventHelper.getLength(output);
                    // Unlike case 2, secondArg is used here as a length. With firstArg 2,
                    // secondArg 3 and an output of length 10, the input ranges are trimmed to 2..5
                    // and shifted by 10 - 3 = 7.
                    amount = newLen - secondArg;
                    currentObject.trim(firstArg, firstArg + secondArg);
                    currentObject.shift(amount);
                    this.tagRanges.addAll(currentObject);
                    this.tagRanges.addAll(resultObject);
                    break;
                default:
                    break;
            }
        } else if (Propagator.Command.SUBSET.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Subset");
            // The target length is used only by the one-argument case, where it is the end of the
            // trim.
            int length = EventHelper.getLength(targetObject);
            switch (arguments) {
                case 0:
                    logger.error("Attempt to SUBSET with 0 parameters. Only 1, 2, and 3 are valid");
                    break;
                // Example: firstArg 2 with a target of length 8 trims the input ranges to 2..8.
                case 1:
                    // example:
                    // new StringBuilder(s1).toString(2)
                    currentObject.trim(firstArg, length);
                    this.tagRanges.addAll(currentObject);
                    break;
                case 2:
                    // example: new StringBuilder(s1).substring(2,5);
                    currentObject.trim(firstArg, secondArg);
                    this.tagRanges.addAll(currentObject);
                    break;
                // Example: getChars(2,5,dst,3) clears 3..6 in the result ranges, the span the
                // copied characters overwrite. It then trims the input ranges to 2..5 and shifts
                // them by 3.
                case 3:
                    // example: new StringBuilder(s1).getChars(2,5,upper,3);
                    resultObject.clear(thirdArg, thirdArg + secondArg - firstArg);
                    currentObject.trim(firstArg, secondArg);
                    currentObject.shift(thirdArg);
                    this.tagRanges.addAll(currentObject);
                    this.tagRanges.addAll(resultObject);
                    break;
                default:
                    break;
            }
        } else if (Propagator.Command.INSERT.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Insert");
            int length = EventHelper.getLength(targetObject);
            switch (arguments) {
                case 0:
                    // example: new StringBuilder(s1).reverse();
                    // example: new StringBuilder(s1).deleteCharAt(1);
                    logger.error("Attempt to INSERT with 0 parameters. Only 1 is valid");
                    break;
                case 1:
                    // example: new StringBuilder(s1).insert(2,upper);
                    // TODO: for append call this with start position being length of original
                    currentObject.insert(firstArg, length);
                    // Example: firstArg 2 with a target of length 5 calls insert(2, 5) on the
                    // input ranges and shifts the result ranges by 2 before both are added.
                    resultObject.shift(firstArg);
                    this.tagRanges.addAll(currentObject);
                    this.tagRanges.addAll(resultObject);
                    break;
                case 2:
                    // example: new
                    // StringBuilder(s1).insert(2,upper,2,5);
                    // NOTE: like SUBSTRING but with search string being first param
                    logger.error("Attempt to INSERT with 2 parameters. Only 1 is valid");
                    break;
                default:
                    break;
            }
        } else if (Propagator.Command.REMOVE.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Remove");
            switch (arguments) {
                case 0:
                    // example: new StringBuilder(s1).setLength(4);
                    logger.error("Attempt to REMOVE with 0 parameters. Only 1 and 2 are valid");
                    break;
                case 1:
                    // example: new StringBuilder(s1).deleteCharAt(2);
                    currentObject.remove(firstArg, firstArg + 1);
                    this.tagRanges.addAll(currentObject);
                    break;
                case 2:
                    // example: new StringBuilder(s1).delete(1, 3);
                    currentObject.remove(firstArg, secondArg);
                    this.tagRanges.addAll(currentObject);
                    break;
                default:
                    break;
            }
        } else if (Propagator.Command.REPLACE.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Replace");
            // example: new
            // StringBuilder(s1).replace(2,5,upper);
            logger.warn("WARNING: REPLACE not implemented yet - extending all new tags to entire string");
            // Runs whatever the argument count; the result ranges are added unchanged beside the
            // exploded input ranges.
            currentObject.explode(EventHelper.getLength(output));
            this.tagRanges.addAll(currentObject);
            this.tagRanges.addAll(resultObject);
        } else if (Propagator.Command.GUESS.equals(getPropagator().getCommand())) {
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("Guess");
            // Will hold the position of the last occurrence of the target's text in the output.
            // Because lastIndexOf picks the last match, output "abcabc" with target "abc" gives 3,
            // not 0.
            int lastIndexOfCurrentObject = 0;
            switch (arguments) {
                case 0:
                    // Both output and targetObject must be non-null here. A null throws out of
                    // updateTags. Example: for output "xxabc" and target "abc", the ranges shift
                    // by 2. If the target is not found, they are exploded instead.
                    lastIndexOfCurrentObject = output.toString().lastIndexOf(targetObject.toString());
                    if (lastIndexOfCurrentObject != -1) {
                        currentObject.shift(lastIndexOfCurrentObject);
                        this.tagRanges.addAll(currentObject);
                        this.tagRanges.addAll(resultObject);
                    } else {
                        currentObject.explode(EventHelper.getLength(output));
                        this.tagRanges.addAll(currentObject);
                        this.tagRanges.addAll(resultObject);
                    }
                    break;
                case 1:
                    logger.error("Attempt to GUESS with 1 parameter not allowed.");
                    break;
                // The trim to firstArg..secondArg happens before the search, and the search itself
                // still uses the whole target and output text.
                case 2:
                    // if the current string was a substring, we want to
                    // make sure we limit our range of consideration
                    currentObject.trim(firstArg, secondArg);

                    lastIndexOfCurrentObject = output.toString().lastIndexOf(
                            targetObject.toString());
                    if (lastIndexOfCurrentObject != -1) {
                        currentObject.shift(lastIndexOfCurrentObject);
                        this.tagRanges.addAll(currentObject);
                        this.tagRanges.addAll(resultObject);
                    } else {
                        currentObject.explode(EventHelper.getLength(output));
                        this.tagRanges.addAll(currentObject);
                        this.tagRanges.addAll(resultObject);
                    }
                    break;
                default:
                    break;
            }
        } else { // no command, extend all tags to the entire output
            if (Contrast.currentConfig().getLogLevel() <= 0)
                logger.trace("No Command");
            // Reached for any command that matches none of the branches above; the result ranges
            // are added unchanged.
            currentObject.explode(EventHelper.getLength(output));
            this.tagRanges.addAll(currentObject);
            this.tagRanges.addAll(resultObject);
        }
    }

    /**
     * @return string representation of the propagation event
     */
    @Override
    public String toShortString() {
        // Falls back to UNK when either the propagator or its type is null, whereas toXML uses
        // Creation only for a missing propagator.
        String type = "UNK";
        if (propagator != null) {
            if (propagator.getType() != null) {
                type = propagator.getType().toString();
            }
        }
        return type + " " + super.toShortString();
    }
}
