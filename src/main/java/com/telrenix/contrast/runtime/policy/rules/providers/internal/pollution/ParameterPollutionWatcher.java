/*
 * Flags an HTML form's text as open to parameter pollution when it has no action attribute, or one
 * that starts empty or with a space.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.pollution;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.runtime.policy.rules.providers.FormTagWatcher;

public class ParameterPollutionWatcher extends FormTagWatcher {

	public static final String RULE_NAME = "parameter-pollution";

	@Override
	public boolean isVulnerableForm(String formText) {

		// The match ignores case, so ACTION= also counts. With commons-lang StringUtils, null form
		// text also takes this branch and is flagged.
		if (!StringUtils.containsIgnoreCase(formText, "action=")) {
			return true;
		}

		// For example, action="" and action='' are flagged, and so is action= followed by any
		// space. action="/login" falls through to false.
		if (StringUtils.containsIgnoreCase(formText, "action=\"\"")
				|| StringUtils.containsIgnoreCase(formText, "action=''")
				|| StringUtils.containsIgnoreCase(formText, "action= ")) {
			return true;
		}

		return false;
	}

	@Override
	protected String getRuleId() {
		return RULE_NAME;
	}
}
