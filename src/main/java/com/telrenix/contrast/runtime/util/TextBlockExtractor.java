package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TextBlockExtractor {
		
	/**
	 * Extracts a text block between two string indications, the remainder \
	 * of the text is returned as a snapshot including the indicators showing the marked position.
	 * <p>
	 * configtest
	 * </p> 
	 * <code>
     * /*&#35;FT_ENABLED=true&#35;*&#47;<br>
     * /*&#35;FT_CATEGORY=SensorParams&#35;*&#47;<br>
     * /*&#35;FT_FORMTESTS&#35;*&#47;<br>
     * /*&#35;FT_TEST_NAME=testOutOfBoundsSensorParameters&#35;*&#47;<br>
     * /*&#35;FT_EXPECTED_VALUE=true&#35;*&#47;<br>
     * /*&#35;FT_FORM={"count": 1, "vulns":[<br>
     *       /* &gt;{count: 2}&lt; &#42;/<br>
     *       {"message": "The FTSensor vulnerability needs to be reported twice*", "field":"f1", "attack":["<script>alert(\"Script executed\");</script>","<script>alert(\"Script executed\");</script>"]},<br>
     *       {"message": "The form needs to be reported once ", "field":"f1"},<br>
     *       {"message": "The FTSensor vulnerability needs to be reported twice*", "field":"f3", "attack":[<br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;<script>alert(\"DoExecute executed\");</script>&gt;&gt;&gt;", <br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;<script>doGet executed</script>&gt;&gt;&gt;"]},<br>
     *       {"message": "The FTSensor vulnerability needs to be reported 2 more times, because it was reported twice already (by Spring MVC plug-in)*", "field":"f5", "attack":[<br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;", <br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;"]},<br>
     *       {"message": "The FTSensor vulnerability needs to be reported 2 more times, because it was reported twice already (by Spring MVC plug-in)*", "field":"f6", "attack":[<br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[NULL, &lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;", <br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[NULL, &lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;"]},<br>
     *       {"message": "The FTSensor vulnerability needs to be reported 2 more times, because it was reported twice already (by Spring MVC plug-in)*", "field":"f7", "attack":[<br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;/&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;", <br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;/&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;"]},<br>
     *       {"message": "The FTSensor vulnerability needs to be reported 2 more times, because it was reported twice already (by Spring MVC plug-in)*", "field":"f8", "attack":[<br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;/f&gt;&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;/&lt;script&gt;alert(&lt;/script&gt;Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;", <br>
     *           "sensors2.FTSensor(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)V<br>arg0=&lt;&lt;&gt;&gt;arg1=&lt;&lt;[&lt;/f&gt;&lt;script&gt;alert(\"Script executed\");&lt;/script&gt;, &lt;/&lt;script&gt;alert(&lt;/script&gt;Script executed\");&lt;/script&gt;]&gt;&gt;arg2=&lt;&lt;&lt;&gt;&gt;&gt;"]}<br>
     *       ]}<br>
     * </code>
	 * 
	 * @param text the text to be parsed

	 * @param start the starting tag
	 * @param end the closing tag
	 * @param range number of lines of context, before and after, to add to value
	 * @return the found text and the program listing matching the passed in range
	 */
	public static SettingEntry extractBetween(String text, String start, String end, int range) {

		// The entry stays disabled unless both the start tag and the end tag are found.
		SettingEntry blockEntry = new SettingEntry();

		StringReader stringReader = new StringReader(text);
		BufferedReader reader = new BufferedReader(stringReader);
		String line;

		// Every line is kept, including those after the key, so context after the block can be
		// listed.
		List<String> listing = new ArrayList<String>();

		boolean keyComplete = false;
		int lineNum = 0;
		int keyStartLine = -1;
		int keyEndLine = -1;
		StringBuilder key = new StringBuilder();

		try {

			while ((line = reader.readLine()) != null) {

				listing.add(line);

				// Only the first start tag counts; once keyStartLine is set, this branch no longer
				// fires.
				if (!keyComplete && keyStartLine == -1 && line.contains(start)) {
					keyStartLine = lineNum;
					int startTagPos = line.indexOf(start);
					int endTagPos = line.indexOf(end, startTagPos + start.length());
					// When start and end are on one line, the key is the text between them.
					if (endTagPos != -1) {
						key.append(line.substring(startTagPos + start.length(), endTagPos));
						keyEndLine = lineNum;
					} else {
						key.append(line.substring(startTagPos + start.length()));
					}
				} else if (!keyComplete && keyStartLine != -1 && keyEndLine == -1 && line.contains(end)) {
					// The text before the end tag closes a key that spans several lines.
					key.append(line.substring(0, line.indexOf(end)));
					keyEndLine = lineNum;
				} else if (keyStartLine != -1 && keyEndLine == -1) {
					key.append(line);
				}
				// blockEntry is only enabled after the loop, so this marks the key complete as
				// soon as both tag lines are known. Later tags are then ignored.
				if (!blockEntry.isEnabled() && keyStartLine != -1 && keyEndLine != -1) {
					keyComplete = true;
				}
				lineNum++;
			}

			if (keyComplete) {

				blockEntry.setEnabled(true);

				// Context is clamped to the text. With the key on lines 3 to 4, range 2 and ten
				// lines, the listing covers lines 1 to 6; a key on line 0 starts at 0.
				int startLine = Math.max(0, keyStartLine - range);
				int endLine = Math.min(listing.size() - 1, keyEndLine + range);

				StringBuilder sb = new StringBuilder();

				for(int n = startLine; n <= endLine; n++){
					// Each listed line is prefixed with its zero-based number, as in "3: text".
					sb.append(n).append(": ").append(listing.get(n)).append(LINE_SEPARATOR);
				}

				blockEntry.setKey(key.toString());
				blockEntry.setValue(sb.toString());
			}

		} catch (IOException e) {
			// A read failure returns the entry disabled, with no key or value.
			blockEntry.setEnabled(false);

		}

		return blockEntry;
	}

	/**
	 * This static field is set when the class loads, before extractBetween can run.
	 */
	private static final String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");
}
