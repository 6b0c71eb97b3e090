/*
 * Turns the form input of a Bamboo result-publishing task into its stored configuration map,
 * checks the format of its optional fields, and fills the form context when a task is created or
 * edited. generateTaskConfigMap copies each form field under its own key, and
 * populateContextForEdit reads the same keys back, so a key added to one must be added to the
 * other. Two choices decide which keys exist: jiraInstance "server" adds the URL, authentication
 * and credential keys plus the "Server" time fields, and any other value adds the "Cloud" time
 * fields. formatType "junit/xml" or "testng/xml" adds that format's two extra keys. The server
 * password makes a round trip: the edit form shows it encrypted, and generateTaskConfigMap
 * rebuilds that shown value to tell an unchanged password from a newly typed one.
 */
package com.zaltelix;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class QTM4JResultPublisherConfigurator extends AbstractTaskConfigurator
{

    /**
     * Choices for the result file format. generateTaskConfigMap and populateContextForEdit test
     * formatType only against "junit/xml" and "testng/xml", so renaming either entry means
     * changing those comparisons too; the other formats store no extra keys.
     */
    private static final List<String> formatTypeList = ImmutableList.of("junit/xml","testng/xml", "cucumber/json","qaf/json", "hpuft/xml", "specflow/json");
    /**
     * Option labels for the JUnit hierarchy choice. The selected value is stored under
     * automationHierarchyJunit exactly as submitted, without being checked against this list, and
     * only while formatType is "junit/xml".
     */
    private static final List<String> automationHierarchyListForJunit = ImmutableList.of("Default Settings - Will refer to ZalteLix > Automation > Automation API > Settings.","1 - Test Suite Name Tag is created as Test Case & Test Case Name Tag is created as Test Step.","2 - Test Suite Name Tag is created as Test Cycle & Test Case Name Tag is created as Test Case.","3 - Test Cycle Summary will be auto-generated & Test Case Name Tag is created as Test Case." );
    /**
     * TestNG version of the hierarchy options; its selection is kept under
     * automationHierarchyTestNG only while formatType is "testng/xml".
     */
    private static final List<String> automationHierarchyListForTestNG = ImmutableList.of("Default Settings - Will refer to ZalteLix > Automation > Automation API > Settings.","1 - Test Name Tag is created as Test Case & Test Method Name Tag is created as Test Step.","2 - Test Name Tag is created as Test Cycle & Test Method Name Tag is created as Test Case.",
            "3 - Suite Name Tag is created as Test Cycle & Test Method Name Tag is created as Test Case.");
    /**
     * Options for appending the suite name in JUnit results, stored as appendTestNameJunit under
     * the same "junit/xml" condition.
     */
    private static final List<String> appendTestNameListForJunit = ImmutableList.of("Default Settings - Will refer to ZalteLix > Automation > Automation API > Settings.","Yes - Append Test Suite Name to Test Case Name while creating the Test Case Summary.","No - Create the Test Case Summary as per the Test Case Name present in the result file.");
    /**
     * TestNG version of the append options, stored as appendTestNameTestNG only for "testng/xml".
     */
    private static final List<String> appendTestNameListForTestNG = ImmutableList.of("Default Settings - Will refer to ZalteLix > Automation > Automation API > Settings.","Yes - Append Test Name to Test Method Name while creating the Test Case Summary.","No - Create the Test Case Summary as per the Test Method Name in the result file.");
    /**
     * Region choices; the submitted region is copied into the configuration without being checked
     * against this list.
     */
    private static final List<String> regionList = ImmutableList.of("USA","Australia");

    
    /**
     * Builds the saved configuration from the submitted form. Only keys put here survive a save,
     * so fields the current choices exclude are dropped. For example, saving with formatType
     * "cucumber/json" stores no JUnit or TestNG keys, and switching back to "junit/xml" later
     * starts those fields empty. The password branch depends on populateContextForEdit, so the two
     * methods must agree on the value the edit form shows.
     */
    @Override       //generate configuration map from user inputs
    @NotNull
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) throws RuntimeException
    {
        // Starting from the superclass map keeps whatever base entries it supplies, and the task's
        // own keys are added on top.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        config.put("apiKey", params.getString("apiKey"));
        config.put("jiraInstance", params.getString("jiraInstance"));
        // Only a server instance gets URL, authentication type and credential keys; any other
        // jiraInstance value stores none of them.
        if (params.getString("jiraInstance").equals("server"))
        {
            config.put("serverUrl", params.getString("serverUrl"));
            config.put("serverAuthenticationType", params.getString("serverAuthenticationType"));
            // Any authentication type other than "basicAuth" is treated as token authentication
            // and stores personalAccessToken instead of a username and password.
            if (params.getString("serverAuthenticationType").equals("basicAuth")) {
                config.put("serverUsername", params.getString("serverUsername"));
                // This marker sends populateContextForEdit down its decrypt branch on the next
                // edit; configurations saved without it are read as Base64 instead.
                config.put("isDES", "true");
                String toEncode = params.getString("serverPassword");
                // The edit form holds the saved password only encrypted. Sent back as the form
                // showed it, it is kept instead of being encrypted a second time.
                Map<String, Object> editForm = new HashMap<>();
                // When a task is first created there is no previous definition, so editForm stays
                // empty, its serverPassword lookup gives null, and any non-null password is
                // encrypted. A null password stays null because Objects.equals(null, null) is
                // true.
                if (previousTaskDefinition != null) {
                    // Runs the whole edit population into a throwaway map only to get the password
                    // exactly as the form showed it. Any exception that method throws also stops
                    // the save.
                    populateContextForEdit(editForm, previousTaskDefinition);
                }
                // If the form showed an encrypted value E and the user left the field alone, the
                // submitted E equals editForm's E and is stored unchanged. If the user typed a new
                // password, the strings differ and the new text is encrypted.
                String encodedPassword = Objects.equals(toEncode, editForm.get("serverPassword")) ? toEncode
                        : EncryptionHelper.encrypt(toEncode);
                config.put("serverPassword", encodedPassword);
            } else {
                // The token is stored exactly as entered; unlike the password, it is not
                // encrypted.
                config.put("personalAccessToken", params.getString("personalAccessToken"));
            }
        }
        // Plain copies with no checks. Null values from missing fields are stored as they come.
        config.put("region", params.getString("region"));
        config.put("filePath", params.getString("filePath"));
        config.put("attachFile", params.getString("attachFile"));
        config.put("matchTestSteps", params.getString("matchTestSteps"));
        config.put("formatType", params.getString("formatType"));
        config.put("testCycleToReuse", params.getString("testCycleToReuse"));
        config.put("buildname", params.getString("buildname"));
        config.put("environment", params.getString("environment"));

        // Test cycle fields. Only the custom fields and the start and end dates have been
        // format-checked by validate; the rest are free text.
        config.put("testcycleSummary", params.getString("testcycleSummary"));
        config.put("testcycleDescription", params.getString("testcycleDescription"));
        config.put("testCycleFolderPath", params.getString("testCycleFolderPath"));
        config.put("testcyclePriority", params.getString("testcyclePriority"));
        config.put("testcycleStatus", params.getString("testcycleStatus"));
        config.put("testcycleComponents", params.getString("testcycleComponents"));
        config.put("testcycleLabels", params.getString("testcycleLabels"));
        config.put("testcycleFixVersionId", params.getString("testcycleFixVersionId"));
        config.put("testcycleSprintId", params.getString("testcycleSprintId"));
        config.put("testcycleAssignee", params.getString("testcycleAssignee"));
        config.put("testcycleReporter", params.getString("testcycleReporter"));
        config.put("testcycleStartDate", params.getString("testcycleStartDate"));
        config.put("testcycleEndDate", params.getString("testcycleEndDate"));
        config.put("testcycleCustomFields", params.getString("testcycleCustomFields"));   

        // Test case and execution fields, copied the same way. The custom field entries here were
        // checked as JSON arrays by validate.
        config.put("testcaseDescription", params.getString("testcaseDescription"));
        config.put("testcasePrecondition", params.getString("testcasePrecondition"));        
        config.put("testCaseFolderPath", params.getString("testCaseFolderPath"));
        config.put("testcasePriority", params.getString("testcasePriority"));
        config.put("testcaseStatus", params.getString("testcaseStatus"));
        config.put("testcaseComponents", params.getString("testcaseComponents"));
        config.put("testcaseLabels", params.getString("testcaseLabels"));
        config.put("testcaseFixVersionId", params.getString("testcaseFixVersionId"));
        config.put("testcaseSprintId", params.getString("testcaseSprintId"));
        config.put("testcaseAssignee", params.getString("testcaseAssignee"));
        config.put("testcaseReporter", params.getString("testcaseReporter"));
        config.put("testcaseCustomFields", params.getString("testcaseCustomFields"));
        config.put("testCaseExecutionComment", params.getString("testCaseExecutionComment"));
        config.put("testCaseExecutionAssignee", params.getString("testCaseExecutionAssignee"));
        config.put("testCaseExecutionCustomFields", params.getString("testCaseExecutionCustomFields"));
        config.put("testCaseExecutionPlannedDate", params.getString("testCaseExecutionPlannedDate"));
        // Folder ids are stored next to the folder paths; both are kept and neither replaces the
        // other.
        config.put("testCycleFolderId", params.getString("testCycleFolderId"));
        config.put("testCaseFolderId", params.getString("testCaseFolderId"));

        // Only the selected format's hierarchy and append keys are saved; for any other format
        // both pairs are left out.
        if(Objects.equals(params.getString("formatType"), "junit/xml"))
        {
            config.put("automationHierarchyJunit", params.getString("automationHierarchyJunit"));
            config.put("appendTestNameJunit", params.getString("appendTestNameJunit"));
        }
        else if(Objects.equals(params.getString("formatType"), "testng/xml"))
        {
            config.put("automationHierarchyTestNG", params.getString("automationHierarchyTestNG"));
            config.put("appendTestNameTestNG", params.getString("appendTestNameTestNG"));
        }

        // The estimate and actual-time pair is chosen by instance: server keys hold HH:mm and
        // cloud keys hold HH:mm:ss, as validate enforces. Only the pair for the current instance
        // is saved.
        if (params.getString("jiraInstance").equals("server"))
        {
            config.put("testcaseEstimatedTimeServer", params.getString("testcaseEstimatedTimeServer"));
            config.put("testCaseExecutionActualTimeServer", params.getString("testCaseExecutionActualTimeServer"));           
        }
        else
        {
            config.put("testcaseEstimatedTimeCloud", params.getString("testcaseEstimatedTimeCloud"));
            config.put("testCaseExecutionActualTimeCloud", params.getString("testCaseExecutionActualTimeCloud"));
        }
        
        return config;
    }
    
    
    /**
     * Checks only the format of optional fields. Each check runs only when the value is non-null
     * and non-empty, so a blank field always passes. Errors are keyed by field name, and every
     * check runs, so several errors can be reported at once. Both the server and cloud time fields
     * are checked whatever jiraInstance is.
     */
    @Override           //required for validation of user inputs
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) 
    {
        String testcaseCustomFields = params.getString("testcaseCustomFields");
        // The value must parse as a JSON array. Text like [{"id":1}] passes. Malformed text throws
        // ParseException, and an object like {"id":1} parses but fails the JSONArray cast with
        // ClassCastException; catching Exception turns both into the same error.
        if (testcaseCustomFields != null && !testcaseCustomFields.isEmpty()) {
            try {
                JSONParser parser = new JSONParser();
                JSONArray j = (JSONArray) parser.parse(testcaseCustomFields);
                testcaseCustomFields = j.toString();
            } catch (Exception ex) {
                errorCollection.addError("testcaseCustomFields", "Invalid JSON Array");
            }
        }
        String testcycleCustomFields = params.getString("testcycleCustomFields");
        // Same JSON array rule for the test cycle custom fields.
        if (testcycleCustomFields != null && !testcycleCustomFields.isEmpty()) {
            try {
                JSONParser parser = new JSONParser();
                JSONArray j = (JSONArray) parser.parse(testcycleCustomFields);
                testcycleCustomFields = j.toString();
            } catch (Exception ex) {
                errorCollection.addError("testcycleCustomFields", "Invalid JSON Array");
            }
        }
        
        String testcaseEstimatedTimeServer = params.getString("testcaseEstimatedTimeServer");
        if (testcaseEstimatedTimeServer != null && !testcaseEstimatedTimeServer.isEmpty()) {
            // Two-digit 24-hour time with no seconds, matched against the whole string. "09:30"
            // passes. "9:30" fails because the hour needs two digits, "24:00" fails because a
            // leading 2 allows only 0-3 after it, and "09:30:00" fails because of the trailing
            // text.
            String regex = "([0-1][0-9]|2[0-3]):[0-5][0-9]"; 
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(testcaseEstimatedTimeServer);
            Boolean result = m.matches();
            if (!result) {
                errorCollection.addError("testcaseEstimatedTimeServer",
                        "Either invalid time or invalid time format for estimated time. Pass in 'HH:mm' format");
            }
        }
        String testcaseEstimatedTimeCloud = params.getString("testcaseEstimatedTimeCloud");
        if (testcaseEstimatedTimeCloud != null && !testcaseEstimatedTimeCloud.isEmpty()) {
            // Cloud estimate adds seconds: "01:05:30" passes, while "01:05" fails because
            // matches() needs the full three-part form.
            String regex = "([0-1][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(testcaseEstimatedTimeCloud);
            Boolean result = m.matches();
            if (!result) {
                errorCollection.addError("testcaseEstimatedTimeCloud",
                        "Either invalid time or invalid time format for estimated time. Pass in 'HH:mm:ss' format");
            }
        }
        
        String testcycleStartDate = params.getString("testcycleStartDate");
        if (testcycleStartDate != null && !testcycleStartDate.isEmpty()) {
            try {
                // The month is a short month name in the default locale, followed by the day, year
                // and a 24-hour time.
                SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
                // With leniency off, an impossible value such as a 31st of February or an hour of
                // 25 throws ParseException. In lenient mode it would be rolled over into a later
                // valid date instead.
                format.setLenient(false);
                format.parse(testcycleStartDate);
            } catch (ParseException e) {

                errorCollection.addError("testcycleStartDate",
                        "Either Invalid date passed or format is not correct for planned start date. Pass in 'dd/MMM/yyyy HH:mm' format");
            }
        }
        
        String testcycleEndDate = params.getString("testcycleEndDate");
        if (testcycleEndDate != null && !testcycleEndDate.isEmpty()) {
            try {
                // Same format and non-lenient parsing as the start date; the two dates are checked
                // separately.
                SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
                format.setLenient(false);
                format.parse(testcycleEndDate);
            } catch (ParseException e) {

                errorCollection.addError("testcycleEndDate",
                    "Either Invalid date passed or format is not correct for planned end date. Pass in 'dd/MMM/yyyy HH:mm' format");
            }
        }
        
        
        String testCaseExecutionActualTimeServer = params.getString("testCaseExecutionActualTimeServer");
        if (testCaseExecutionActualTimeServer != null && !testCaseExecutionActualTimeServer.isEmpty()) {
            // Actual execution time on a server uses the same HH:mm rule as the estimated time.
            String regex = "([0-1][0-9]|2[0-3]):[0-5][0-9]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(testCaseExecutionActualTimeServer);
            boolean result = m.matches();
            if (!result) {
                errorCollection.addError("testCaseExecutionActualTimeServer",
                        "Either invalid time or invalid time format for actual time. Pass in 'HH:mm' format");
            }
        }
        
        String testCaseExecutionActualTimeCloud = params.getString("testCaseExecutionActualTimeCloud");
        if (testCaseExecutionActualTimeCloud != null && !testCaseExecutionActualTimeCloud.isEmpty()) {
            // Cloud actual time uses the same HH:mm:ss rule as the cloud estimate.
            String regex = "([0-1][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(testCaseExecutionActualTimeCloud);
            boolean result = m.matches();
            if (!result) {
                errorCollection.addError("testCaseExecutionActualTimeCloud",
                        "Either invalid time or invalid time format for actual time. Pass in 'HH:mm:ss' format");
            }
        }
        
        String testCaseExecutionCustomFields = params.getString("testCaseExecutionCustomFields");
        // Execution custom fields have the same JSON array rule as the test case and test cycle
        // ones.
        if (testCaseExecutionCustomFields != null && !testCaseExecutionCustomFields.isEmpty()) {
            try {
                JSONParser parser = new JSONParser();
                JSONArray j = (JSONArray) parser.parse(testCaseExecutionCustomFields);
                testCaseExecutionCustomFields = j.toString();
            } catch (Exception ex) {
                errorCollection.addError("testCaseExecutionCustomFields", "Invalid JSON Array");
            }
        }
        
        String testCaseExecutionPlannedDate = params.getString("testCaseExecutionPlannedDate");
        if (testCaseExecutionPlannedDate != null && !testCaseExecutionPlannedDate.isEmpty()) {
            try {
                // Planned date has no time part, so "dd/MMM/yyyy" plus any time would not fit this
                // pattern's intent; leniency is again turned off so impossible days are rejected.
                SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
                format.setLenient(false);
                format.parse(testCaseExecutionPlannedDate);
            } catch (ParseException e) {

                errorCollection.addError("testCaseExecutionPlannedDate",
                        "Either Invalid date passed or format is not correct for planned on date. Pass in 'dd/MMM/yyyy' format");
            }
        }
    }
    
    
    /**
     * A new task has no stored values yet, so only the option lists for the dropdowns are
     * supplied.
     */
    @Override           //to input information initially
    public void populateContextForCreate(Map<String, Object> context)
    {
        super.populateContextForCreate(context);
        context.put("formatTypeList", formatTypeList);
        context.put("automationHierarchyListForJunit", automationHierarchyListForJunit);
        context.put("automationHierarchyListForTestNG", automationHierarchyListForTestNG);
        context.put("appendTestNameListForJunit", appendTestNameListForJunit);
        context.put("appendTestNameListForTestNG", appendTestNameListForTestNG);
        context.put("regionList", regionList);
    }
    
    /**
     * Copies each stored key back into the form under the same name and adds every option list
     * again. Server-only keys and format-specific keys are read only in the branch that
     * generateTaskConfigMap wrote them in. generateTaskConfigMap also calls this to rebuild the
     * password value the form showed.
     */
    @Override           //to input information to edit previously provided information
    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) throws RuntimeException
    {
        super.populateContextForEdit(context, taskDefinition);
        context.put("apiKey", taskDefinition.getConfiguration().get("apiKey"));
        context.put("jiraInstance", taskDefinition.getConfiguration().get("jiraInstance"));
        if (taskDefinition.getConfiguration().get("jiraInstance").equals("server"))
        {
            context.put("serverUrl", taskDefinition.getConfiguration().get("serverUrl"));
            String authType = taskDefinition.getConfiguration().get("serverAuthenticationType");
            // Configurations saved without an authentication type are treated as basic auth, and
            // that default is also put into the context so the form shows it selected.
            if(authType == null)
                authType = "basicAuth";
            context.put("serverAuthenticationType", authType);
            if (authType.equals("basicAuth"))
            {
                context.put("serverUsername", taskDefinition.getConfiguration().get("serverUsername"));
                // With no isDES key, the stored password is Base64 of UTF-8 bytes. With the key
                // present, it is stored through EncryptionHelper.encrypt.
                String isDES = taskDefinition.getConfiguration().get("isDES");
                // The edit form gets the password encrypted, never in plain text.
                if(isDES == null)
                {
                    try
                    {
                        String toDecode = taskDefinition.getConfiguration().get("serverPassword");
                        // Base64-decodes the stored text into bytes and reads them as UTF-8. The
                        // result is then encrypted, so the form receives the same kind of value as
                        // in the other branch.
                        String decoded = new String(DatatypeConverter.parseBase64Binary(toDecode), "UTF-8");
                        context.put("serverPassword", EncryptionHelper.encrypt(decoded));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // UTF-8 support is required on every Java platform, so this handler is not
                        // expected to run. If it does, the stack trace is printed and a
                        // RuntimeException stops both the edit and any save that calls this
                        // method.
                        e.printStackTrace();
                        throw new RuntimeException("Cannot Authenticate User");
                    }
                }
                else
                {
                    String toDecode = taskDefinition.getConfiguration().get("serverPassword");
                    // The stored value is decrypted and encrypted again for the form.
                    // generateTaskConfigMap compares the submitted password against exactly this
                    // output to decide whether it changed.
                    String decodedPassword = EncryptionHelper.decrypt(toDecode);
                    context.put("serverPassword", EncryptionHelper.encrypt(decodedPassword));
                }
            }
            else
            {
                // The token is shown as stored, since it is saved without encryption.
                context.put("personalAccessToken", taskDefinition.getConfiguration().get("personalAccessToken"));
            }
        }
        // The region list goes in next to the stored selection so the dropdown can mark the saved
        // region.
        context.put("regionList", regionList);
        context.put("region", taskDefinition.getConfiguration().get("region"));
        context.put("filePath", taskDefinition.getConfiguration().get("filePath"));
        context.put("attachFile", taskDefinition.getConfiguration().get("attachFile"));
        context.put("matchTestSteps", taskDefinition.getConfiguration().get("matchTestSteps"));
        // The format list goes in next to the stored formatType for the same reason.
        context.put("formatTypeList", formatTypeList);
        context.put("formatType", taskDefinition.getConfiguration().get("formatType"));
        context.put("testCycleToReuse", taskDefinition.getConfiguration().get("testCycleToReuse"));
        context.put("buildname", taskDefinition.getConfiguration().get("buildname"));
        context.put("environment", taskDefinition.getConfiguration().get("environment"));

        context.put("testcycleSummary", taskDefinition.getConfiguration().get("testcycleSummary"));
        context.put("testcycleDescription", taskDefinition.getConfiguration().get("testcycleDescription"));
        context.put("testCycleFolderPath", taskDefinition.getConfiguration().get("testCycleFolderPath"));
        context.put("testcyclePriority", taskDefinition.getConfiguration().get("testcyclePriority"));
        context.put("testcycleStatus", taskDefinition.getConfiguration().get("testcycleStatus"));
        context.put("testcycleComponents", taskDefinition.getConfiguration().get("testcycleComponents"));
        context.put("testcycleLabels", taskDefinition.getConfiguration().get("testcycleLabels"));
        context.put("testcycleFixVersionId", taskDefinition.getConfiguration().get("testcycleFixVersionId"));
        context.put("testcycleSprintId", taskDefinition.getConfiguration().get("testcycleSprintId"));
        context.put("testcycleAssignee", taskDefinition.getConfiguration().get("testcycleAssignee"));
        context.put("testcycleReporter", taskDefinition.getConfiguration().get("testcycleReporter"));
        context.put("testcycleStartDate", taskDefinition.getConfiguration().get("testcycleStartDate"));
        context.put("testcycleEndDate", taskDefinition.getConfiguration().get("testcycleEndDate"));
        context.put("testcycleCustomFields", taskDefinition.getConfiguration().get("testcycleCustomFields"));
        
        context.put("testcaseDescription", taskDefinition.getConfiguration().get("testcaseDescription"));
        context.put("testcasePrecondition", taskDefinition.getConfiguration().get("testcasePrecondition"));        
        context.put("testCaseFolderPath", taskDefinition.getConfiguration().get("testCaseFolderPath"));
        context.put("testcasePriority", taskDefinition.getConfiguration().get("testcasePriority"));
        context.put("testcaseStatus", taskDefinition.getConfiguration().get("testcaseStatus"));
        context.put("testcaseComponents", taskDefinition.getConfiguration().get("testcaseComponents"));
        context.put("testcaseLabels", taskDefinition.getConfiguration().get("testcaseLabels"));
        context.put("testcaseFixVersionId", taskDefinition.getConfiguration().get("testcaseFixVersionId"));
        context.put("testcaseSprintId", taskDefinition.getConfiguration().get("testcaseSprintId"));
        context.put("testcaseAssignee", taskDefinition.getConfiguration().get("testcaseAssignee"));
        context.put("testcaseReporter", taskDefinition.getConfiguration().get("testcaseReporter"));
        context.put("testcaseCustomFields", taskDefinition.getConfiguration().get("testcaseCustomFields"));
        context.put("testCaseExecutionComment", taskDefinition.getConfiguration().get("testCaseExecutionComment"));
        context.put("testCaseExecutionAssignee", taskDefinition.getConfiguration().get("testCaseExecutionAssignee"));
        context.put("testCaseExecutionCustomFields", taskDefinition.getConfiguration().get("testCaseExecutionCustomFields"));
        context.put("testCaseExecutionPlannedDate", taskDefinition.getConfiguration().get("testCaseExecutionPlannedDate"));
        context.put("testCycleFolderId", taskDefinition.getConfiguration().get("testCycleFolderId"));
        context.put("testCaseFolderId", taskDefinition.getConfiguration().get("testCaseFolderId"));

        // The option lists for both JUnit and TestNG are always supplied, whatever the saved
        // format is; only the saved selections below depend on the format.
        context.put("automationHierarchyListForJunit", automationHierarchyListForJunit);
        context.put("automationHierarchyListForTestNG", automationHierarchyListForTestNG);
        context.put("appendTestNameListForJunit", appendTestNameListForJunit);
        context.put("appendTestNameListForTestNG", appendTestNameListForTestNG);

        String formatType = taskDefinition.getConfiguration().get("formatType");
        // Reads back the hierarchy and append values only for the format they were saved under,
        // the same way generateTaskConfigMap wrote them.
        if(Objects.equals(formatType, "junit/xml"))
        {
            context.put("automationHierarchyJunit", taskDefinition.getConfiguration().get("automationHierarchyJunit"));
            context.put("appendTestNameJunit", taskDefinition.getConfiguration().get("appendTestNameJunit"));
        }
        else if(Objects.equals(formatType, "testng/xml"))
        {
            context.put("automationHierarchyTestNG", taskDefinition.getConfiguration().get("automationHierarchyTestNG"));
            context.put("appendTestNameTestNG", taskDefinition.getConfiguration().get("appendTestNameTestNG"));
        }

        // The time pair is restored by instance, the same way generateTaskConfigMap wrote it.
        if (taskDefinition.getConfiguration().get("jiraInstance").equals("server"))
        {
            context.put("testcaseEstimatedTimeServer", taskDefinition.getConfiguration().get("testcaseEstimatedTimeServer"));
            context.put("testCaseExecutionActualTimeServer", taskDefinition.getConfiguration().get("testCaseExecutionActualTimeServer"));           
        }
        else
        {
            context.put("testcaseEstimatedTimeCloud", taskDefinition.getConfiguration().get("testcaseEstimatedTimeCloud"));
            context.put("testCaseExecutionActualTimeCloud", taskDefinition.getConfiguration().get("testCaseExecutionActualTimeCloud"));
        }
    }
}
