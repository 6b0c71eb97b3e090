/*
 * End-to-end runs of both tasks through BambooExample.run, against one ZalteLixServer started for
 * the whole class, which records each import it receives. Each test writes result files into a
 * fresh temporary working directory and runs a task with build number 7. It then inspects the last
 * recorded import or the build log. The server keeps imports across all tests, so checks that
 * nothing was uploaded compare counts rather than expect an empty list.
 */
package com.zaltelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskState;
import com.zaltelix.example.BambooExample;
import com.zaltelix.stub.ZalteLixServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each task through its configurator and execute, as Bamboo joins them, against the ZalteLix stand-in. */
class TaskRunTest {

    private static ZalteLixServer zaltelix;
    private static String jiraUrl;

    @TempDir
    Path workingDirectory;

    /**
     * One logger per test instance, so a test's log checks see only its own runs, though all runs
     * within one test share it.
     */
    private final BuildLogger buildLog = new BuildLogger();

    @BeforeAll
    static void startStandIn() throws Exception {
        Properties endpoints = new Properties();
        try (InputStream in = TaskRunTest.class.getClassLoader().getResourceAsStream("zaltelix_prop.properties")) {
            endpoints.load(in);
        }
        // The port comes from the cloud URL in zaltelix_prop.properties, so cloud uploads and the
        // server URL below both reach this one listener.
        int port = new URL(endpoints.getProperty("zaltelix.cloud.url")).getPort();
        // Started with the API key, user, password and token that the passing runs send. The
        // failure test sends KEY-8 and a wrong password instead.
        zaltelix = new ZalteLixServer(port, "KEY-7", "builder", "s3cret", "token-7");
        jiraUrl = "https://localhost:" + port + "/";
    }

    @AfterAll
    static void stopStandIn() {
        zaltelix.stop();
    }

    private TaskState run(String taskKey, String... fieldsAndValues) throws Exception {
        // Defaults for a valid cloud form. The name and value pairs after the task key may
        // override them, and an odd count of pairs throws.
        Map<String, String> form = new HashMap<>(Map.of("apiKey", "KEY-7", "jiraInstance", "cloud"));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            form.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // run returns null for a form that fails validation, so such a form throws here instead of
        // yielding a state.
        return BambooExample.run(taskKey, form, workingDirectory.toFile(), 7, buildLog).getTaskState();
    }

    private Path result(String path, String content) throws Exception {
        Path file = workingDirectory.resolve(path);
        // Parent folders are created first, so nested result paths can be written in one call.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static ZalteLixServer.Import lastImport() {
        List<ZalteLixServer.Import> imports = zaltelix.imports();
        // Throws when nothing has been recorded yet.
        return imports.get(imports.size() - 1);
    }

    @Test
    void publisherUploadsToTheCloudOfItsRegion() throws Exception {
        result("target/TEST-Login.xml", "<testsuite name=\"Login\"/>");
        for (String region : new String[] {"USA", "Australia"}) {
            // The backslash in the file path must still resolve. The option texts go out as their
            // leading parts: "3 - Test Cycle Summary" as 3 and "No - Create" as false. The summary
            // gains " #7" from the build number.
            assertEquals(TaskState.SUCCESS, run("QTM4JResultPublisher", "region", region, "formatType", "junit/xml",
                    "filePath", "target\\TEST-Login.xml", "testcycleSummary", "Nightly",
                    "automationHierarchyJunit", "3 - Test Cycle Summary", "appendTestNameJunit", "No - Create"));
            ZalteLixServer.Import upload = lastImport();
            // Each region sends to its own endpoint: USA to /us/ and Australia to /aus/.
            assertTrue(upload.endpoint.endsWith(region.equals("USA") ? "/us/importresult" : "/aus/importresult"), upload.endpoint);
            assertEquals("junit", upload.fields.get("format"));
            assertEquals("3", upload.fields.get("automationHierarchy"));
            assertEquals("false", upload.fields.get("appendTestName"));
            assertTrue(upload.fields.get("fields").contains("\"summary\":\"Nightly #7\""));
            assertArrayEquals("<testsuite name=\"Login\"/>".getBytes(StandardCharsets.UTF_8), upload.file);
        }
    }

    @Test
    void publisherZipsAResultDirectoryWithAttachmentsOnlyWhenAsked() throws Exception {
        result("results/TEST-Login.xml", "<testsuite/>");
        result("results/web/TEST-Cart.xml", "<testsuite/>");
        result("results/web/cart.png", "image");
        // A leftover archive under the name the task writes must not become an entry of the new
        // archive.
        result("results/zaltelix_result.zip", "an earlier run's archive");
        assertEquals(TaskState.SUCCESS, run("QTM4JResultPublisher", "formatType", "testng/xml", "filePath", "results"));
        assertEquals("true", lastImport().fields.get("isZip"));
        // Without attachFile, only the .xml files of testng/xml go in, including the one in a
        // sub-folder, each under its path relative to results.
        assertEquals(Set.of("TEST-Login.xml", "web/TEST-Cart.xml"), new HashSet<>(lastImport().zipEntries()));

        assertEquals(TaskState.SUCCESS, run("QTM4JResultPublisher", "formatType", "testng/xml", "filePath", "results",
                "attachFile", "true"));
        assertEquals(Set.of("TEST-Login.xml", "web/TEST-Cart.xml", "web/cart.png"), new HashSet<>(lastImport().zipEntries()));
        assertEquals("true", lastImport().fields.get("attachFile"));
    }

    @Test
    void publisherUploadsToJiraServerWithBasicAuthOrAccessToken() throws Exception {
        result("cucumber.json", "[{\"name\":\"Login\"}]");
        // Basic authentication with the password typed in plain text. The task has to decrypt what
        // the configurator saved.
        assertEquals(TaskState.SUCCESS, run("QTM4JResultPublisher", "jiraInstance", "server", "serverUrl", jiraUrl,
                "serverAuthenticationType", "basicAuth", "serverUsername", "builder", "serverPassword", "s3cret",
                "formatType", "cucumber/json", "filePath", "cucumber.json", "testCycleFolderPath", "/Regression",
                "matchTestSteps", "false"));
        ZalteLixServer.Import upload = lastImport();
        assertTrue(upload.endpoint.endsWith("/rest/qtm4j/automation/latest/importresult"), upload.endpoint);
        assertEquals("cucumber.json", upload.fileName);
        assertEquals("false", upload.fields.get("matchTestSteps"));
        // The folder path arrives inside the fields JSON with its slash escaped as \/.
        assertTrue(upload.fields.get("fields").contains("\"folderPath\":\"\\/Regression\""));

        int imports = zaltelix.imports().size();
        assertEquals(TaskState.SUCCESS, run("QTM4JResultPublisher", "jiraInstance", "server", "serverUrl", jiraUrl,
                "serverAuthenticationType", "personalAccessToken", "personalAccessToken", "token-7",
                "formatType", "cucumber/json", "filePath", "cucumber.json"));
        // Only the count is checked: the token run must add exactly one import.
        assertEquals(imports + 1, zaltelix.imports().size());
    }

    @Test
    void reportDeployUploadsToTheCloud() throws Exception {
        result("TEST-Login.xml", "<testsuite/>");
        assertEquals(TaskState.SUCCESS, run("ReportDeployTask", "formatType", "junit/xml", "filePath", "TEST-Login.xml",
                "testRunName", "Ночной", "testAssetHierarchy", "TestCase-TestStep",
                "testCaseUpdateLevel", "0-Append test steps  while reusing Test Case.", "jiraFields", "[{\"priority\":\"High\"}]"));
        ZalteLixServer.Import upload = lastImport();
        assertTrue(upload.endpoint.endsWith("/cloud/importresults"), upload.endpoint);
        // The non-ASCII test run name gains " #7", while the comment in the server test below is
        // sent without it.
        assertEquals("Ночной #7", upload.fields.get("testRunName"));
        // The update-level option text is sent as its leading 0, and jiraFields goes out unchanged
        // under the name JIRAFields.
        assertEquals("0", upload.fields.get("testCaseUpdateLevel"));
        assertEquals("[{\"priority\":\"High\"}]", upload.fields.get("JIRAFields"));
        assertEquals("<testsuite/>", new String(upload.file, StandardCharsets.UTF_8));
    }

    @Test
    void reportDeployUploadsToJiraServerAndLogsTheTestRun() throws Exception {
        result("results/TEST-Login.xml", "<testsuite/>");
        // This server URL has no trailing slash, unlike jiraUrl, and must still reach the same
        // endpoint.
        assertEquals(TaskState.SUCCESS, run("ReportDeployTask", "jiraInstance", "server", "serverUrl", "https://localhost:"
                + new URL(jiraUrl).getPort(), "serverAuthenticationType", "basicAuth", "serverUsername", "builder",
                "serverPassword", "s3cret", "formatType", "junit/xml", "filePath", "results/TEST-Login.xml",
                "platform", "Linux", "comment", "Ночной"));
        ZalteLixServer.Import upload = lastImport();
        assertTrue(upload.endpoint.endsWith("/rest/qtm/latest/automation/importresults"), upload.endpoint);
        assertEquals("TEST-Login.xml", upload.fileName);
        assertEquals("Linux", upload.fields.get("platform"));
        assertEquals("Ночной", upload.fields.get("comment"));
        // The server run logs the created test run key as TR- followed by digits.
        assertTrue(buildLog.getBuildLog().stream().anyMatch(line -> line.matches(".* : Test Run Key : TR-\\d+")));
    }

    @Test
    void reportDeployZipsTheNewestQasResultDirectory() throws Exception {
        result("qas/aaaaaaaaaaaaaaaaaaaa/result.json", "{\"old\":true}");
        result("qas/bbbbbbbbbbbbbbbbbbbb/result.json", "{\"new\":true}");
        result("qas/bbbbbbbbbbbbbbbbbbbb/shot.png", "image");
        result("qas/short/result.json", "{}");
        File newest = workingDirectory.resolve("qas/bbbbbbbbbbbbbbbbbbbb").toFile();
        // Times are set only after all files are written, because writing into a directory changes
        // its own time. The older directory is made a minute older and short a minute newer than
        // the newest one.
        workingDirectory.resolve("qas/aaaaaaaaaaaaaaaaaaaa").toFile().setLastModified(newest.lastModified() - 60_000);
        workingDirectory.resolve("qas/short").toFile().setLastModified(newest.lastModified() + 60_000);
        // short is the newest by time yet must not be chosen, so the choice is not by time alone.
        // From the chosen directory only result.json goes in, since attachments are off.
        assertEquals(TaskState.SUCCESS, run("ReportDeployTask", "formatType", "qas/json", "filePath", "qas"));
        assertEquals("true", lastImport().fields.get("isZip"));
        assertEquals(List.of("result.json"), lastImport().zipEntries());
        // The archive is written inside the chosen directory and left there after the upload.
        assertTrue(new File(newest, "zaltelix_result.zip").exists());
    }

    @Test
    void failuresEndInAFailedResultAndUploadNothing() throws Exception {
        result("TEST-Login.xml", "<testsuite/>");
        int imports = zaltelix.imports().size();
        // All runs here log to the same logger, so the message checks look at every line logged so
        // far.
        assertEquals(TaskState.FAILED, run("QTM4JResultPublisher", "formatType", "junit/xml", "filePath", "missing.xml"));
        assertTrue(buildLog.getBuildLog().stream().anyMatch(line -> line.contains("Result file(s) not found")));
        // An .xml file with format cucumber/json is refused before any upload.
        assertEquals(TaskState.FAILED, run("ReportDeployTask", "formatType", "cucumber/json", "filePath", "TEST-Login.xml"));
        assertTrue(buildLog.getBuildLog().stream().anyMatch(line -> line.contains("Cannot upload xml files when format is cucumber/json")));
        assertEquals(TaskState.FAILED, run("QTM4JResultPublisher", "apiKey", "KEY-8", "formatType", "junit/xml",
                "filePath", "TEST-Login.xml"));
        assertEquals(TaskState.FAILED, run("ReportDeployTask", "apiKey", "KEY-8", "formatType", "junit/xml",
                "filePath", "TEST-Login.xml"));
        for (String task : new String[] {"QTM4JResultPublisher", "ReportDeployTask"}) {
            assertEquals(TaskState.FAILED, run(task, "jiraInstance", "server", "serverUrl", jiraUrl,
                    "serverAuthenticationType", "basicAuth", "serverUsername", "builder", "serverPassword", "wrong",
                    "formatType", "junit/xml", "filePath", "TEST-Login.xml"));
        }
        // An empty JSON result file must fail even with valid token credentials.
        result("empty.json", "");
        assertEquals(TaskState.FAILED, run("QTM4JResultPublisher", "jiraInstance", "server", "serverUrl", jiraUrl,
                "serverAuthenticationType", "personalAccessToken", "personalAccessToken", "token-7",
                "formatType", "cucumber/json", "filePath", "empty.json"));
        // None of the failing runs may have recorded an import.
        assertEquals(imports, zaltelix.imports().size());
    }
}
