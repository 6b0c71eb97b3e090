/*
 * Checks the task form before the configurator saves it, adding one message per failed check under
 * the field's key. Credential and URL checks apply only when jiraInstance is "server". Length
 * limits use >=, so each limit value itself is rejected. The JIRA fields text is parsed the same
 * way execute parses it later.
 */
package com.zaltelix;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReportDeployTaskValidateConfigurator extends ReportDeployTaskConfigurator{

	@Override
	public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection) {
		super.validate(params, errorCollection);
		if (StringUtils.isEmpty(params.getString("apiKey"))) {
			errorCollection.addError("apiKey", "Please enter your API Key");
		}
		if (StringUtils.isEmpty(params.getString("jiraInstance"))) {
			errorCollection.addError("jiraInstance", "Please select a JIRA instance");
		} else if (params.getString("jiraInstance").equals("server")) {

			// Any type other than "basicAuth" counts as token authentication and needs a token.
			if (StringUtils.isEmpty(params.getString("serverAuthenticationType"))) {
				errorCollection.addError("serverAuthenticationType", "Please select an authentication type.");
			} else if (params.getString("serverAuthenticationType").equals("basicAuth")) {

				if (StringUtils.isEmpty(params.getString("serverUsername"))) {
					errorCollection.addError("serverUsername", "Please enter your JIRA Username");
				}
				if (StringUtils.isEmpty(params.getString("serverPassword"))) {
					errorCollection.addError("serverPassword", "Please enter your JIRA Password");
				}
			} else if (StringUtils.isEmpty(params.getString("personalAccessToken"))) {
				errorCollection.addError("personalAccessToken", "Please enter your Personal Access Token");
			}
			
			if (StringUtils.isEmpty(params.getString("serverUrl"))) {
				errorCollection.addError("serverUrl", "Please enter JIRA URL");
			}
			
			// Any value starting with "http" passes, which covers "https". An empty or missing URL
			// gets both errors on the same field.
			if (!StringUtils.startsWith(params.getString("serverUrl"), "https") && !StringUtils.startsWith(params.getString("serverUrl"), "http")) {	
				errorCollection.addError("serverUrl", "Invalid JIRA server URL");
			} 
		}

		// A name of exactly 200 characters is rejected, so at most 199 pass. execute appends " #"
		// and the build number after this check.
		if (params.getString("testRunName") != null && params.getString("testRunName").length() >= 200) {
			errorCollection.addError("testRunName", "Cannot exceed 200 characters");
		}

		if (StringUtils.isEmpty(params.getString("filePath"))) {
			errorCollection.addError("filePath", "Please give a File path");
		}
		// As with the run name, 255 characters are rejected, so at most 254 pass.
		if (params.getString("comment") != null && params.getString("comment").length() >= 255) {
			errorCollection.addError("comment", "Cannot exceed 255 characters");
		}
		if (!StringUtils.isEmpty(params.getString("testRunKey")) && params.getString("testRunKey").length() >= 255) {
			errorCollection.addError("testRunKey", "Cannot exceed 255 characters");
		}

		// The text must be a JSON array. Execute parses it again and casts it to an array.
		if (params.getString("jiraFields") != null && (!StringUtils.isEmpty(params.getString("jiraFields")))) {
			try {
				// Only the exceptions matter: invalid JSON throws ParseException, and valid JSON
				// that is not an array, such as {"a":1}, fails the cast.
				JSONArray jsonarray = (JSONArray) new JSONParser().parse(params.getString("jiraFields"));
			} catch (ParseException | ClassCastException e) {
				errorCollection.addError("jiraFields", "Please provide a valid JSON Array for JIRA Fields");
			}
		}
	}
}
