package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * @see TagRange
 */
@DontObfuscate
public class TagRanges {
    /**
     * Kept in insertion order, not sorted. Ranges with different tags may overlap each other.
     */
    private List<TagRange> ranges = new ArrayList<TagRange>();

    /**
     * Adds a TagRange to the retained list of tag ranges.
     * 
     * Checks if the given range overlaps with an existing TagRange retained. If
     * so, it merges it with the existing TagRange. Otherwise it adds the
     * TagRange to an internal list.
     * 
     * @param tr
     * @return
     */
    public TagRanges add(TagRange tr) {
        // tr itself is stored or merged, not copied, so later edits to this set change the
        // caller's object.
        boolean merged = false;

        // Count the ranges already listed
        int length = ranges.size();

        // Check to see if this range overlaps or is adjacent to any existing range
        // and make them as one if so.
        // Search through the list of TagRanges for any overlap or adjacency
        // with this TagRange.  When found, merge and break since any one "incoming"
        // TagRange can only overlap within the set once.
        for (int i = 0; i < length; i++) {
            TagRange ref = ranges.get(i);
            
            // Only the first overlapping range absorbs tr; the widened range is not compared with
            // the rest again. Adjacent ranges with the same tag join: (0,4) plus (4,6) gives
            // (0,6).
            if (ref.overlaps(tr)) {
            	ref.merge(tr);
                merged = true;
                break;
            }
        }
        
        // If we could not merge this TagRange with any existing TagRange, then
        // just add it to the collection
        if (!merged) {
            ranges.add(tr);
        }
        
        return this;
    }

    /**
     * Adds an existing TagRanges to the current TagRanges
     * 
     * @param trs
     * @return
     */
    public TagRanges addAll(TagRanges trs) {
        // A null argument leaves this set unchanged.
        if (trs == null) {
            return this;
        }

        int size = trs.ranges.size();
        
        for (int i = 0; i < size; i++) {
            // The other set's TagRange objects are added themselves, so the two sets can end up
            // sharing instances. Clone the argument to keep them independent.
            add(trs.ranges.get(i));
        }

        return this;
    }

    private static final Logger log = Logger.getLogger(TagRanges.class);
    
    /**
     * Clones the TagRanges object and all TagRange objects it contains.
     * 
     * @return
     */
    @Override
    public TagRanges clone() {
        TagRanges copyTrs = new TagRanges();
        
        int size = ranges.size();
        for (int i = 0; i < size; i++) {
            TagRange tr = ranges.get(i);
            try {
                // Re-adding through add can join stored ranges that overlap. A stored range whose
                // stop no longer exceeds its start is dropped, with only a debug log.
                copyTrs.add(new TagRange(tr.start, tr.stop, tr.getTag()));
            } catch (InvalidTagRangeException ire) {
                log.debug("Problem cloning tag range", ire);
            }
        }
        
        return copyTrs;
    }

    /**
     * Shifts every range by the given delta.
     * 
     * @param delta amount to add to each start and stop
     * @return
     */
    public TagRanges shift(int delta) throws InvalidTagRangeException {
        int size = ranges.size();
        for (int i = 0; i < size; i++) {
            TagRange tr = ranges.get(i);
            // Checked per range just before it moves, so a failure leaves the earlier ranges
            // already shifted. For example, delta -3 fails on (2,5).
            if (tr.start + delta < 0 || tr.stop + delta < 0) {
                throw new InvalidTagRangeException("Attempt to shift range into negative territory detected. Delta is "
                        + delta + ". " + toString());
            }
            tr.start += delta;
            tr.stop += delta;
        }
        return this;
    }

    /**
     * Clears a range between start and stop (non-inclusively).
     * 
     * Ranges partly inside the cleared range are cut back, ranges entirely inside
     * it are removed, and a range enclosing it is split in two.
     * 
     * @param start begin tag range clear
     * @param stop end tag range clear
     */
    public TagRanges clear(int start, int stop) throws InvalidTagRangeException {
    	// start == stop is accepted: clear(5,5) splits (3,7) into (3,5) and (5,7), and add then
    	// rejoins them because they touch.
    	if ((start < 0) || (start > stop)) {
    		String msg = "Attempt to clear invalid range " + start + " to " + stop + " on " + this.toString();
            throw new InvalidTagRangeException(msg);
    	}
    	
        List<TagRange> leftOverPieces = new ArrayList<TagRange>();
        
        Iterator<TagRange> itr = ranges.iterator();
        while (itr.hasNext()) {
            TagRange tr = itr.next();
            
            // Example with clear(3,5): (0,4) becomes (0,3), (4,5) is removed, (4,8) becomes (5,8),
            // and (0,8) splits into (0,3) and (5,8).
            switch (tr.compareRange(start, stop)) {
                case LowSpan:     // one side of range poking outside clear range
                    // Since only the bottom of the existing range goes below the incoming
                    // range set the existing range stop to the bottom of the incoming one
                    tr.stop = start;
                    break;
                    
                case Within:     // enclosed within the clear range
                    // Remove the original
                    itr.remove();
                    break;
                    
                case HighSpan:     // one side of range begins in, but pokes beyond clear range
                    // Since only the top of the existing range goes above the incoming
                    // range set the existing range start to the top of the incoming one
                    tr.start = stop;
                    break;

                case Without:     // starts before and ends after
                    // Make a copy of the original, closed it off at the bottom 
                    // and open it back up at the top with the pieces
                    TagRange leftOverTagRange = tr.clone();
                    
                    // Since this range covers the entire incoming range
                    // set the existing range stop to the bottom of the incoming one
                    tr.stop = start;
                    
                    // Tell the new one to begin above the incoming one
                    leftOverTagRange.start = stop;
                    
                    // Buffer the new one to be added later
                    // This must be done outside the iterator loop to avoid concurrent modification
                    leftOverPieces.add(leftOverTagRange);
                    break;

                case Below:       //    almost nothing (some/all of range below the clear range)
                case Above:       //    nothing or just the last side is within
                default:
                    // Nothing to do
                    break;
            }
        }
        
        for (TagRange leftOverPiece : leftOverPieces) {
            // add may also merge this piece into another stored range with the same tag.
            add(leftOverPiece);
        }
        
        // Return the cleaned up TagRanges for chaining if needed
        return this;
    }

    /**
     * Deletes an internal range of size (stop - start), shifting all ranges to
     * the right (that are above the range) down size.
     * 
     * For example, if the TagRanges has 0,2 tag1 and 3,4 tag2 some the deletion 
     * (start, stop) of 1,3 yields 0,1 tag1 and 1,2 tag2.
     * 
     * @return
     */
    public TagRanges remove(int start, int stop) throws InvalidTagRangeException {
    	if (start < 0) {
    		String msg = "Attempt to remove invalid range detected (start < 0). " + start;
            throw new InvalidTagRangeException(msg);
    	}
    	
    	if (stop < start) {
            throw new InvalidTagRangeException("Attempt to remove invalid range detected (stop < start. " + stop + "<" + start);
    	}
    	else if (stop == start) {
    		return this;
    	}
    	
        // Example with remove(2,5), shiftLength 3: (0,3) becomes (0,2), (3,4) is removed, (4,9)
        // becomes (2,6), (6,8) becomes (3,5), and (0,9) becomes (0,6).
        int shiftLength = stop - start;
        
        Iterator<TagRange> itr = ranges.iterator();
        while (itr.hasNext()) {
            TagRange range = itr.next();
            
            //  The range that begins below start is cut off at start.
            //  The range that ends above stop shifts to begin at start and decreases in length.
            //  The range that lives entirely within the interval [start, stop] dies
            //  The ranges below the interval [start, stop] remain the same
            //  The ranges above the interval shift down by its length.

            switch (range.compareRange(start, stop)) {
                case LowSpan: // one side of range poking outside clear range
                    range.stop = start;
                    break;
                    
                // range.start must be set before the stop line, which reads it, so that the
                // subtraction equals shiftLength.
                case HighSpan: // one side of range begins in, but pokes beyond clear range
                    // Shift the range to begin at start
                    range.start = start;
                    
                    // Move the stop down by the removed length
                    range.stop -= stop - range.start;
                    break;

                case Within:     // enclosed within the clear range
                    itr.remove();
                    break;

                // Includes ranges starting exactly at stop, which then begin at start.
                case Above:
                    range.start -= shiftLength;
                    range.stop -= shiftLength;
                    break;
                    
                case Without: // entirely encloses the range
                    range.stop -= shiftLength;
                    break;

                case Below:
                default:
                    // Nothing to do
                    break;
            }
        }
        
        return this;
    }

    /**
     * Inserts (stop - start) amount of space at start, shifting all ranges to
     * the right by the size
     * 
     * Does not split or combine ranges, only adjusts ranges that are above
     * start.
     * 
     * @return
     */
    public TagRanges insert(int start, int stop) throws InvalidTagRangeException {
        if (start < 0) {
    		String msg = "Attempt to insert invalid range detected (start < 0). " + start;
            throw new InvalidTagRangeException(msg);
    	}
    	
    	if (stop < start) {
            throw new InvalidTagRangeException("Attempt to insert invalid range detected (stop < start. " + stop + "<" + start);
    	}
    	else if (stop == start) {
    		return this;
    	}

        int shiftLength = stop - start;
        
        // Shift the affected TagRanges to the right by shiftLength
        for (TagRange range : ranges) {
            // A range ending exactly at start is also left alone, since neither branch below
            // matches. For example, insert(5,8) keeps (2,5).
            if (start > range.stop) {
                    // If start is strictly after this range, it's irrelevant to us
                    continue;
            }
            
            // An insertion point inside a range, including at range.start, stretches it:
            // insert(2,4) turns (2,5) into (2,7), while insert(1,3) moves (2,5) to (4,7).
            if (start >= range.start && start < range.stop) {
                // If start is within this range then shift the top of the range by shift size
                range.stop += shiftLength;
            } else if (start < range.start) {
                // Else shift the entire range entirely by shift size
                range.start += shiftLength;
                range.stop += shiftLength;
            }
        }

        return this;
    }

    /**
     * Trims the current tag to only contain the range start -
     * stop<br>
     * <br>
     * For example, if this tag ranges gives: A,10 untrusted B,20 hello C, 100
     * password D, 1000 hello<br>
     * <br>
     * After calling trim(50,200) the tag ranges would be: A,50 untrusted B,150
     * password
     * 
     * TagRanges must be inclusive of (start, stop) range.
     * 
     * @param start
     * @param stop
     * @return
     */
    public TagRanges trim(int start, int stop) throws InvalidTagRangeException {
        if (start < 0) {
    		String msg = "Attempt to trim invalid range detected (start < 0). " + start;
            throw new InvalidTagRangeException(msg);
    	}
    	
    	if (stop < start) {
            throw new InvalidTagRangeException("Attempt to trim invalid range detected (stop < start. " + stop + "<" + start);
    	}
    	else if (stop == start) {
    	    // An empty window keeps no ranges.
    	    ranges.clear();
            return this;
    	}

        Iterator<TagRange> itr = ranges.iterator();
        while (itr.hasNext()) {
            TagRange range = itr.next();

            // Results are relative to the substring [start, stop). With trim(50,200): (10,60)
            // becomes (0,10), (60,100) becomes (10,50), (100,1000) becomes (50,150), and (0,500)
            // becomes (0,150). (0,50) and (200,300) are dropped.
            switch (range.compareRange(start, stop)) {
                case LowSpan:     // one side of range poking outside clear range
                    // Clip the range to begin at 0
                    range.start = 0;
                    range.stop -= start;
                    break;
                    
                case Within:     // enclosed within the clear range
                    range.start -= start;
                    range.stop -= start;
                    break;

                case HighSpan:     // one side of range begins in, but pokes beyond clear range
                    // Shift the range down relative to start
                    range.start -= start;
                    
                    // Clip the range at the end of the trimmed region
                    range.stop = stop - start;
                    break;

                case Without:     // starts before and ends after
                    // In the trim case, the range extends beyond the start & stop
                    // So trim the top and bottom parts away
                    range.start = 0;
                    range.stop = stop - start;
                    break;
                    
                case Below:       //    almost nothing (some/all of range below the clear range)
                case Above:       //    nothing or just the last side is within
                    itr.remove();
                    break;

                default:
                    // Nothing to do
                    break;
            }
        }
        
        return this;
    }
    

    /**
     * Explodes every TagRange to extend to stop. 
     * 
     * For example, if this tag ranges has tr1(0,1) and tr2(3,4) and explode to length 10
     * is invoked, the resulting ranges will be tr1(0,10) and tr2(0,10).
     * 
     * @param stop
     * @return
     */
    public TagRanges explode(int stop) throws InvalidTagRangeException {
        // Every range gets the same bounds, so ranges with the same tag become exact duplicates;
        // they are not merged.
        if (stop < 0) {
    		String msg = "Attempt to explode to a negative length";
            throw new InvalidTagRangeException(msg);
    	}
    	
    	for (TagRange range : ranges) {
    	    range.start = 0;
    	    range.stop = stop;
        }
    	
        return this;
    }


    /**
     * Iterates through object's toString value and concatenates the substrings
     * noted by the TagRanges.
     * 
     * @param obj object to extract the TagRange values from.
     * @return
     */
    public String toString(Object obj) {
        StringBuilder tagRanges = new StringBuilder("{");
        
        for (TagRange tr : ranges) {
            // Each range's text comes from the object's toString, which must be at least as long
            // as the highest stop.
            tagRanges.append(tr.toString(obj));
        }
        
        tagRanges.append("}");

        return tagRanges.toString();
    }
    
    /**
     * Returns all the untrusted TagRange objects.
     * @return
     */
    public List<TagRange> getUntrustedRanges() {
        List<TagRange> untrusted = new ArrayList<TagRange>();
        
        for (TagRange tr : ranges) {
            // Exact, case-sensitive tag match. The returned objects are the stored ones, so
            // editing them edits this set.
            if (tr.getTag().equals(TagRange.UNTRUSTED)) {
                untrusted.add(tr);
            }
        }
        
        return untrusted;
    }
    
    /**
     * Returns a set of boundary values of tagged ranges.
     * 
     * For example, if the tag ranges are: (0,4, "a") (1,5, "b") (8,9) (2,3)
     * The resulting set would be: 0,1,2,3,4,5,8,9
     *  
     * @return
     */
    public Set<Integer> getRangeBoundaries() {
        
        // TreeSet will keep them ordered
        Set<Integer> ranges = new TreeSet<Integer>(); 
        
        // Shared bounds appear once: (0,4) and (4,6) give 0, 4, 6.
        for (TagRange tr : this.ranges) {
            ranges.add(tr.getStart());
            ranges.add(tr.getStop());
        }
        
        return ranges;
    }
    
    /**
     * Returns a List (ArrayList) of all the TagRange objects without any
     * filtering applied.
     * 
     * @return
     */
    public List<TagRange> getTagRanges() {
        // The live list; changes made through it skip the merging in add and the checks in the
        // TagRange setters.
        return ranges;
    }
    
    /**
     * Returns a Set of all tag names present in the TagRanges.
     * @return
     */
    public Set<String> getTags() {
        Set<String> tags = new HashSet<String>();
    
        for (TagRange tr : ranges) {
            tags.add(tr.getTag());
        }
        
        return tags;
    }
    
    /**
     * Returns a Set of all tag names present in the TagRanges at a given index.
     *    
     * @return
     */
    public Set<String> getTagsAt(int index) {
        Set<String> tags = new HashSet<String>();
    
        for (TagRange tr : ranges) {
            // Half-open: (2,5) covers indices 2, 3 and 4, but not 5.
            if (tr.start <= index && tr.stop > index) {
                tags.add(tr.getTag());
            }
        }
        
        return tags;
    }
    
    @Override
    public String toString() {
        // Uses the list's toString, e.g. "Tags:[untrusted(0,4)]".
        return "Tags:" +  ranges;
    }


}
