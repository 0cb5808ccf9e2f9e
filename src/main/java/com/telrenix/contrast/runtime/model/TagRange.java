package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Records information about a Tag in a tagged object
 */
@DontObfuscate
public class  TagRange {
    /**
     * Default tag for ranges built with the two-argument constructor. TagRanges.getUntrustedRanges
     * matches on this exact string.
     */
    public static final String UNTRUSTED = "untrusted";

    private String tag = UNTRUSTED;

    /** Start of the tag range in the string. */
    int start = 0;

    /** One index past the end of the tag range in the string. */
    int stop = 0;

    /**
     * @param start
     * @param stop one index past the end of the tag
     */
    public TagRange(int start, int stop) throws InvalidTagRangeException {
        // Start is stored first because setStop checks against the stored start. With stop set
        // first, (3,2) would pass against the initial start of 0.
        setStart(start);
        setStop(stop);
        
        if (stop <= start) {
            throw new InvalidTagRangeException("Attempt to create invalid range detected (stop[" + stop + "] <= start[" + start + "].");
        }
    }
    
    /**
     * @param start
     * @param stop one index past the end of the tag
     */
    public TagRange(int start, int stop, String tag) throws InvalidTagRangeException {
        setStart(start);
        setStop(stop);
        // The tag is stored as given; equals and hashCode accept a null tag.
        this.tag = tag;
        
        if (stop <= start) {
            throw new InvalidTagRangeException("Attempt to create invalid range detected (stop[" + stop + "] <= start[" + start + "].");
        }
    }
    
    @Override
    public TagRange clone() {
        // The fields are package-visible and TagRanges changes them directly, bypassing the
        // setters. If start and stop no longer form a valid range, the constructor throws and
        // clone returns null.
        try {
            return new TagRange(start, stop, tag);
        } catch (InvalidTagRangeException e) {
            return null;
        }
        
    }

    /**
     * @return this range followed by the substring of the object's text it covers
     */
    public String toString(Object obj) {
        String string = obj.toString();
        
        // Throws StringIndexOutOfBoundsException when stop exceeds the length of the object's
        // text.
        return this.toString() + "=" + string.substring(start, stop);
    }
    
    @Override
    public String toString() {
        // For example "untrusted(2,5)".
        return tag + "(" + start + "," + stop + ")";
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    public void setStart(int start) throws InvalidTagRangeException {
        if (start < 0) {
            throw new InvalidTagRangeException("Bad range start[" + start + "] < 0");
        }

        this.start = start;
    }

    /**
     * @return the stop
     */
    public int getStop() {
        return stop;
    }

    /**
     * @param stop the stop to set
     */
    public void setStop(int stop) throws InvalidTagRangeException {
        // Equal bounds are rejected, so no range built through the setters is empty.
        if (stop <= start) {
            throw new InvalidTagRangeException("Bad range stop[" + stop + "] <= start[" + start + "]");
        }

        this.stop = stop;
    }
    
    public String getTag() {
        return tag;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal ranges hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + start;
        result = prime * result + stop;
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TagRange other = (TagRange) obj;
        if (start != other.start)
            return false;
        if (stop != other.stop)
            return false;
        if (tag == null) {
            if (other.tag != null)
                return false;
        } else if (!tag.equals(other.tag))
            return false;
        return true;
    }

    /**
     * Checks whether the current TagRange overlaps the supplied TagRange.
     * Ranges with different tags never overlap.
     * 
     * Examples:
     * 
     * this: (0,4) tag: “untrusted” given: (0,4) tag: “untrusted” result: true
     * (correctly identical - any overlap results in true)
     * 
     * this: (0,4) tag: “untrusted” given: (1,5) tag: “untrusted” result: true
     * 
     * @param tr
     * @return true if the current TagRange overlaps the supplied TagRange
     */
    public boolean overlaps(TagRange tr) {
        // Only ranges with the same tag compare, and the tag of tr must not be null. The three
        // cases below also accept touching ranges: (0,4) and (4,6) overlap because 4 >= 4, so
        // TagRanges.add joins adjacent pieces.
        if (!tr.tag.equals( tag) ) {
            return false;
        }

        // Three overlap possiblities based on the start and stop
        return ((start < tr.start && stop >= tr.start) 
                || (start >= tr.start && stop <= tr.stop) 
                || (start <= tr.stop && stop > tr.stop));
    }

    /**
     * Merges the given TagRange into the current TagRange
     * 
     * Note: expects overlap
     * 
     * @param tr
     */
    public void merge(TagRange tr) {

        // Set start to the lowest value
        if (tr.start < start) {
            // The result is the span covering both, and the tag of tr is not checked. Merging the
            // non-overlapping (0,2) and (5,7) would give (0,7) and tag the gap, which is why
            // overlaps must be true first.
            start = tr.start;
        }

        // Set stop to the highest value
        if (tr.stop > stop) {
            stop = tr.stop;
        }
    }

    /**
     * Position of this range relative to the half-open interval [aStart, aStop), tested in the
     * order below.
     */
    public static enum RangeRelation { Below, LowSpan, Within, Without, HighSpan, Above };
    
    /** 
     * Tell whether the range is less than, greater than, or overlaps a given range
     * 
     * @param aStart
     * @param aStop
     * @return Below, LowSpan, Within, Without, HighSpan, or Above 
     *  to indicate the relation of the TagRange's start/stop to the given start/stop.
     */
    public RangeRelation compareRange(int aStart, int aStop) {
        // Touching counts as outside: (2,5) against (5,8) is Below, and (8,10) against (5,8) is
        // Above.
        if ((start < aStart) && (stop <= aStart)) {
            // Below:      almost nothing (some/all of range below the clear range)
            return RangeRelation.Below;
        }
        else {
            if ((start < aStart) && (stop > aStart) && (stop <= aStop) ) {
                // LowSpan:    one side of range poking outside clear range                
                return RangeRelation.LowSpan;
            }
            else {
                if ((start >= aStart) && (start < aStop) && (stop <= aStop)) {
                    // Within:     enclosed within the clear range
                    return RangeRelation.Within;
                }
                else {
                    if ((start < aStart) && (stop > aStop)) {
                        // Without:    starts before and ends after
                        return RangeRelation.Without;
                    }
                    else {
                        if ((start >= aStart) && (start < aStop) && (stop > aStop)) {
                            // HighSpan:     one side of range begins in, but pokes beyond clear range
                            return RangeRelation.HighSpan;
                        }
                        else {
                            // For any range whose stop exceeds its start, the earlier tests leave
                            // only this case. The exception below is therefore reached only by an
                            // empty or reversed range, such as (8,8) against (5,8).
                            if ((start >= aStop) && (stop > aStop)) {
                                // Above:  nothing or just the last side is within
                                return RangeRelation.Above;
                            }
                            else {
                                // No other relation is expected
                                throw new RuntimeException("Problem with range relationships");
                            }
                        }
                    }
                }
            }
        }
    }

}
