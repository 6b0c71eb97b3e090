/*
 * Unit tests of the report-deploy configurator. They cover validate's errors per field and the
 * life of a server password: encrypted on save, kept as cipher text through edit and save,
 * converted from older plain Base64 storage, kept out of the view context and dropped for a cloud
 * task.
 */
package com.zaltelix;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReportDeployTaskConfiguratorTest {

    private final ReportDeployTaskValidateConfigurator configurator = new ReportDeployTaskValidateConfigurator();

    @Test
    void validateReportsEachMistakeOnItsField() {
        // Both a JSON object and broken JSON count as wrong jiraFields. The third argument of
        // assertEquals names the failing input.
        for (String jiraFields : new String[] {"{\"priority\":\"High\"}", "[{\"priority\""}) {
            ErrorCollection errors = new ErrorCollection();
            // A 200-character test run name is too long, while the comment and the file path are
            // valid.
            configurator.validate(new ActionParametersMap(Map.of("apiKey", "", "jiraInstance", "cloud",
                    "filePath", "target/result.xml", "testRunName", "x".repeat(200), "comment", "fine",
                    "jiraFields", jiraFields)), errors);
            assertEquals(Set.of("apiKey", "testRunName", "jiraFields"), errors.getFieldErrors().keySet(), jiraFields);
        }

        ErrorCollection errors = new ErrorCollection();
        // With token authentication no username or password is asked for, and the empty server URL
        // gets two messages of its own.
        configurator.validate(new ActionParametersMap(Map.of("apiKey", "key", "jiraInstance", "server",
                "serverAuthenticationType", "personalAccessToken", "personalAccessToken", "", "serverUrl", "",
                "filePath", "result.xml", "jiraFields", "[{\"priority\":\"High\"}]")), errors);
        assertEquals(Set.of("personalAccessToken", "serverUrl"), errors.getFieldErrors().keySet());
        assertEquals(2, errors.getFieldErrors().get("serverUrl").size());
    }

    @Test
    void savingEncryptsThePasswordAndEditingKeepsItEncrypted() {
        Map<String, String> saved = configurator.generateTaskConfigMap(new ActionParametersMap(Map.ofEntries(
                entry("apiKey", "key"), entry("jiraInstance", "server"), entry("serverUrl", "https://jira.example.org"),
                entry("serverAuthenticationType", "basicAuth"), entry("serverUsername", "builder"),
                entry("serverPassword", "pässwörd€"), entry("formatType", "qas/json"),
                entry("testAssetHierarchy", "TestCase-TestStep"))), null);
        assertEquals("true", saved.get("isDES"));
        assertNotEquals("pässwörd€", saved.get("serverPassword"));
        assertEquals("qas/json", saved.get("formatType"));

        Map<String, Object> context = new HashMap<>();
        // The context is reused for the second edit below, so those checks rely on that call
        // overwriting serverPassword.
        configurator.populateContextForEdit(context, new TaskDefinition(saved));
        assertEquals(saved.get("serverPassword"), context.get("serverPassword"));
        assertEquals("TestCase-TestStep", context.get("testAssetHierarchy"));
        // Saving unchanged must give back the original password, not a twice-encrypted one.
        assertEquals("pässwörd€", EncryptionHelper.decrypt(saveUnchanged(context, saved).get("serverPassword")));

        // Older storage: no isDES and the password as plain Base64, which the edit form must not
        // show as plain text.
        saved.remove("isDES");
        saved.put("serverPassword", Base64.getEncoder().encodeToString("ålder".getBytes(StandardCharsets.UTF_8)));
        configurator.populateContextForEdit(context, new TaskDefinition(saved));
        assertNotEquals("ålder", context.get("serverPassword"));
        assertEquals("ålder", EncryptionHelper.decrypt(saveUnchanged(context, saved).get("serverPassword")));

        context = new HashMap<>();
        // The view context names the user but never carries the password.
        configurator.populateContextForView(context, new TaskDefinition(saved));
        assertEquals("builder", context.get("serverUsername"));
        assertFalse(context.containsKey("serverPassword"));

        // A cloud task drops a submitted password and never sets isDES.
        saved = configurator.generateTaskConfigMap(new ActionParametersMap(Map.of("apiKey", "key",
                "jiraInstance", "cloud", "serverPassword", "ignored")), null);
        assertFalse(saved.containsKey("serverPassword") || saved.containsKey("isDES"));
    }

    // Saves the edit form as it was shown, over the task it was shown for.
    private Map<String, String> saveUnchanged(Map<String, Object> context, Map<String, String> saved) {
        // Starts from the saved map, so every other field is submitted as it was stored.
        Map<String, String> form = new HashMap<>(saved);
        form.put("serverPassword", (String) context.get("serverPassword"));
        return configurator.generateTaskConfigMap(new ActionParametersMap(form), new TaskDefinition(saved));
    }
}
