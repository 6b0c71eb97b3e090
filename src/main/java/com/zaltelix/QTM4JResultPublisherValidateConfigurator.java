/*
 * Adds required-field checks on top of the inherited format checks. super.validate runs first, so
 * format errors and missing-field errors are reported together. An empty jiraInstance gives one
 * error and skips every server check. A server instance then needs an authentication type, its
 * credentials and a URL, and filePath is required in every case.
 */
package com.zaltelix;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import org.apache.commons.lang3.StringUtils;

public class QTM4JResultPublisherValidateConfigurator extends QTM4JResultPublisherConfigurator
{
    @Override       //to add an error for each required user input that is missing or invalid
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) 
    {
        super.validate(params, errorCollection);
        // isEmpty rejects only null or "", so an API key of spaces passes.
        if (StringUtils.isEmpty(params.getString("apiKey")))
        {
            errorCollection.addError("apiKey", "Please enter your API Key");
        }
        if (StringUtils.isEmpty(params.getString("jiraInstance")))
        {
            errorCollection.addError("jiraInstance", "Please select a JIRA instance");
        }
        else
        {
            // Any non-server instance needs nothing beyond the API key and file path.
            if (params.getString("jiraInstance").equals("server"))
            {
                if(StringUtils.isEmpty(params.getString("serverAuthenticationType")))
                {
                    errorCollection.addError("serverAuthenticationType", "Please select an authentication type.");
                }
                else
                {
                    if (params.getString("serverAuthenticationType").equals("basicAuth"))
                    {
                        // The username uses isBlank, so "   " is rejected, but the password below
                        // uses isEmpty, so a password of only spaces is accepted.
                        if (StringUtils.isBlank(params.getString("serverUsername")))
                        {
                            errorCollection.addError("serverUsername", "Please enter your JIRA Username");
                        }
                        if (StringUtils.isEmpty(params.getString("serverPassword")))
                        {
                            errorCollection.addError("serverPassword", "Please enter your JIRA Password");
                        }
                    }
                    else
                    {
                        // Any type other than "basicAuth" requires a non-blank token.
                        if (StringUtils.isBlank(params.getString("personalAccessToken")))
                        {
                            errorCollection.addError("personalAccessToken", "Please enter your Personal Access Token");
                        }
                    }
                }
                if (StringUtils.isEmpty(params.getString("serverUrl")))
                {
                    errorCollection.addError("serverUrl", "Please enter JIRA URL");
                }
                // The URL must start with "http", since "https" also matches that. "example.com"
                // gets "Invalid JIRA server URL". An empty or null URL fails both checks, so it
                // gets both messages.
                if (!StringUtils.startsWith(params.getString("serverUrl"), "https") && !StringUtils.startsWith(params.getString("serverUrl"), "http"))
                {
                    errorCollection.addError("serverUrl", "Invalid JIRA server URL");
                }
            }
        }
        if (StringUtils.isEmpty(params.getString("filePath")))
        {
            errorCollection.addError("filePath", "Please give a File path");
        }
    }
}
