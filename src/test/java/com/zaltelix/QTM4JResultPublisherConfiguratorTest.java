/*
 * Unit tests of the QTM4J publisher's configurator on its own. They check which fields validate
 * rejects, what generateTaskConfigMap keeps for the chosen instance and format, and how the server
 * password survives an edit. The edit test shows a saved task in the edit context, then saves the
 * form back through save, passing the saved task as the previous definition.
 */
package com.zaltelix;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QTM4JResultPublisherConfiguratorTest {

    private final QTM4JResultPublisherValidateConfigurator configurator = new QTM4JResultPublisherValidateConfigurator();

    @Test
    void validateReportsEachMistakeOnItsField() {
        ErrorCollection errors = new ErrorCollection();
        // A cloud form with one mistake per field: an empty API key, custom fields as a JSON
        // object or as broken JSON instead of an array, a cloud time without seconds, and a server
        // time of 24:00. It also has a start date on a day its month lacks and a planned date in
        // the wrong pattern. The end date, the array of custom fields and the file path are valid
        // and must stay out of the errors. The server time is checked even though the instance is
        // cloud.
        configurator.validate(new ActionParametersMap(Map.ofEntries(entry("apiKey", ""),
                entry("jiraInstance", "cloud"), entry("filePath", "target/result.xml"),
                entry("testcaseCustomFields", "{\"name\":\"Team\"}"), entry("testcycleCustomFields", "[{"),
                entry("testCaseExecutionCustomFields", "[{\"name\":\"Env\",\"value\":\"QA\"}]"),
                entry("testcaseEstimatedTimeCloud", "10:30"), entry("testCaseExecutionActualTimeServer", "24:00"),
                entry("testcycleStartDate", "31/Feb/2024 10:00"), entry("testcycleEndDate", "01/Mar/2024 10:00"),
                entry("testCaseExecutionPlannedDate", "2024-03-01"))), errors);
        assertEquals(Set.of("apiKey", "testcaseCustomFields", "testcycleCustomFields", "testcaseEstimatedTimeCloud",
                "testCaseExecutionActualTimeServer", "testcycleStartDate", "testCaseExecutionPlannedDate"),
                errors.getFieldErrors().keySet());

        errors = new ErrorCollection();
        // Server with basic authentication: a username of one space counts as empty, the URL lacks
        // a scheme and the file path is empty, while the API key passes.
        configurator.validate(new ActionParametersMap(Map.of("apiKey", "key", "jiraInstance", "server",
                "serverAuthenticationType", "basicAuth", "serverUsername", " ", "serverPassword", "",
                "serverUrl", "jira.example.org", "filePath", "")), errors);
        assertEquals(Set.of("serverUsername", "serverPassword", "serverUrl", "filePath"), errors.getFieldErrors().keySet());
    }

    @Test
    void savingEncryptsThePasswordAndKeepsTheFormatAndInstanceKeys() {
        // The non-ASCII password checks that the text is encrypted as UTF-8. Only the hierarchy
        // field of the chosen format and the time field of the chosen instance are kept.
        Map<String, String> saved = configurator.generateTaskConfigMap(new ActionParametersMap(Map.ofEntries(
                entry("apiKey", "key"), entry("jiraInstance", "server"), entry("serverUrl", "https://jira.example.org"),
                entry("serverAuthenticationType", "basicAuth"), entry("serverUsername", "builder"),
                entry("serverPassword", "pässwörd€"), entry("formatType", "junit/xml"),
                entry("automationHierarchyJunit", "2 - Test Suite"), entry("automationHierarchyTestNG", "3 - Suite"),
                entry("testcaseEstimatedTimeServer", "01:30"), entry("testcaseEstimatedTimeCloud", "01:30:00"))), null);
        assertEquals("true", saved.get("isDES"));
        assertNotEquals("pässwörd€", saved.get("serverPassword"));
        assertEquals("pässwörd€", EncryptionHelper.decrypt(saved.get("serverPassword")));
        assertEquals("2 - Test Suite", saved.get("automationHierarchyJunit"));
        assertEquals("01:30", saved.get("testcaseEstimatedTimeServer"));
        assertFalse(saved.containsKey("automationHierarchyTestNG") || saved.containsKey("testcaseEstimatedTimeCloud"));

        // With no server password submitted, a cloud task saves neither serverPassword nor isDES,
        // and it drops the server time and the JUnit append field.
        saved = configurator.generateTaskConfigMap(new ActionParametersMap(Map.of("apiKey", "key",
                "jiraInstance", "cloud", "formatType", "testng/xml", "appendTestNameTestNG", "Yes - Append",
                "testCaseExecutionActualTimeCloud", "00:05:00", "testCaseExecutionActualTimeServer", "00:05")), null);
        assertEquals("Yes - Append", saved.get("appendTestNameTestNG"));
        assertEquals("00:05:00", saved.get("testCaseExecutionActualTimeCloud"));
        assertFalse(saved.containsKey("serverPassword") || saved.containsKey("isDES")
                || saved.containsKey("testCaseExecutionActualTimeServer") || saved.containsKey("appendTestNameJunit"));
    }

    @Test
    void editingShowsThePasswordOnlyEncryptedAndKeepsItWhenSavedUnchanged() {
        Map<String, String> saved = new HashMap<>(Map.of("jiraInstance", "server", "serverAuthenticationType", "basicAuth",
                "serverUsername", "builder", "isDES", "true", "serverPassword", EncryptionHelper.encrypt("s3cret")));
        Map<String, Object> context = new HashMap<>();
        configurator.populateContextForEdit(context, new TaskDefinition(saved));
        // The edit form gets the stored cipher text as it is, never the plain password.
        assertEquals(saved.get("serverPassword"), context.get("serverPassword"));
        assertTrue(context.containsKey("formatTypeList") && context.containsKey("regionList"));
        // Saving the shown cipher text unchanged must not encrypt it a second time, while a newly
        // typed password is encrypted.
        assertEquals("s3cret", EncryptionHelper.decrypt(save(context, saved, (String) context.get("serverPassword"))));
        assertEquals("n3w", EncryptionHelper.decrypt(save(context, saved, "n3w")));

        // A task saved without isDES holds its password as plain Base64 of the UTF-8 text and has
        // no authentication type.
        saved.remove("isDES");
        saved.remove("serverAuthenticationType");
        saved.put("serverPassword", Base64.getEncoder().encodeToString("ålder".getBytes(StandardCharsets.UTF_8)));
        // The context map is reused, so the password checks below pass only if this second call
        // replaced the earlier value.
        configurator.populateContextForEdit(context, new TaskDefinition(saved));
        assertNotEquals("ålder", context.get("serverPassword"));
        assertEquals("basicAuth", context.get("serverAuthenticationType"));
        assertEquals("ålder", EncryptionHelper.decrypt(save(context, saved, (String) context.get("serverPassword"))));
    }

    // Saves the edit form shown for the saved task, with the password field as given; returns the saved password.
    private String save(Map<String, Object> context, Map<String, String> saved, String password) {
        // Starts from the saved map, so every other field is submitted as it was stored.
        Map<String, String> form = new HashMap<>(saved);
        form.put("serverAuthenticationType", (String) context.get("serverAuthenticationType"));
        form.put("serverPassword", password);
        return configurator.generateTaskConfigMap(new ActionParametersMap(form), new TaskDefinition(saved)).get("serverPassword");
    }
}
