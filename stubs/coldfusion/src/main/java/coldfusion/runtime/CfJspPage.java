package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.lang.ApplicationTag;

/**
 * Stand-in for a compiled ColdFusion template (not the real one, and no CFML): a line
 * &lt;cfapplication name="..."&gt; runs the ApplicationTag, other &lt;cf...&gt; lines and &lt;!--- comment lines are
 * skipped, and any other line is written out as it is.
 */
public class CfJspPage {

	private static final Pattern APPLICATION = Pattern.compile("<cfapplication\\s+name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final String path;
	private final FusionContext fc;

	CfJspPage(String path, FusionContext fc) {
		this.path = path;
		this.fc = fc;
	}

	public void runPage() throws IOException {
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			Matcher m = APPLICATION.matcher(line);
			if (m.find()) {
				new ApplicationTag(m.group(1), fc).doStartTag();
			} else if (!line.trim().toLowerCase().startsWith("<cf") && !line.trim().startsWith("<!---")) {
				fc.getOut().println(line);
			}
		}
	}
}
