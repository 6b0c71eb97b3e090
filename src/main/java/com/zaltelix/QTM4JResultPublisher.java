/*
 * Runs as a Bamboo build task that turns the task's configuration map into one upload of test
 * results. It first picks the cloud endpoint from a bundled properties resource by region, then
 * reads Jira Server credentials when the instance is "server", reads the test cycle, test case and
 * execution fields, and checks the result path under the working directory. A directory is zipped
 * before upload, and everything is handed to one of ZalteLixConnection's two upload methods.
 * Exceptions inside are caught and only mark the task failed, so the caller gets a built result
 * rather than an exception.
 */
package com.zaltelix;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Bamboo task that reads its configuration map, locates the result file or directory in the
 * working directory and uploads it to ZalteLix for JIRA on Jira Server or Cloud.
 */
public class QTM4JResultPublisher implements TaskType {

	/**
	 * The task succeeds only if every configuration read, the path checks, any zipping and the
	 * upload call all return without throwing. A key missing from the configuration map makes its
	 * trim throw, and the generic catch turns that into a failed result.
	 */
	public TaskResult execute(TaskContext taskContext) throws TaskException, RuntimeException {
		final String pluginName = "ZalteLix for JIRA";
		final BuildLogger bambooBuildLogger = taskContext.getBuildLogger();

		// The builder is created up front so both catch blocks can mark it failed and one final
		// build call can return it.
		TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext);
		try {
			// URL
			String cloudUrl = null;
			// Only the exact, case-sensitive value "Australia" selects the Australian URL key;
			// "australia", a blank value or any other region falls through to the US key.
			String region = taskContext.getConfigurationMap().get("region").trim();

			try (InputStream is = getClass().getClassLoader().getResourceAsStream("zaltelix_prop.properties")) {

				// If the resource is missing or unreadable, the catch below turns it into a
				// ZalteLixException, so cloudUrl is never left unset on success.
				Properties p = new Properties();
				p.load(is);

				if (StringUtils.isNotBlank(region) && Objects.equals(region, "Australia")) {
					cloudUrl = p.getProperty("zaltelix.cloudv4.url.aus");
				} else {
					cloudUrl = p.getProperty("zaltelix.cloudv4.url.us");// default value if it's empty
				}
			} catch (Exception e) {
				// The underlying cause goes only to standard output; the build log later shows
				// just the generic message of the thrown exception.
				System.out.println(pluginName + " : ERROR : " + e.toString());
				throw new ZalteLixException("Failed to read ZalteLix properties");
			}

			// Jira server connection details
			String serverUrl = "";
			// These stay empty for cloud, where only the region URL and API key are used; only the
			// server upload receives them.
			String serverUsername = "";
			String serverPassword = "";
			String personalAccessToken = "";
			boolean isBasicAuth = false;
			boolean isJiraServer = false;

			// Only the exact string "server" takes the server path; any other value, such as
			// "cloud", leaves isJiraServer false and uses cloudUrl.
			if (taskContext.getConfigurationMap().get("jiraInstance").equals("server")) {
				isJiraServer = true;
				serverUrl = taskContext.getConfigurationMap().get("serverUrl").trim();

				final String authenticationType = taskContext.getConfigurationMap().get("serverAuthenticationType")
						.trim();
				// Any authentication type other than "basicAuth" is treated as
				// personal-access-token authentication.
				isBasicAuth = authenticationType.equals("basicAuth");

				if (isBasicAuth) {
					serverUsername = taskContext.getConfigurationMap().get("serverUsername").trim();

					final String isDES = taskContext.getConfigurationMap().get("isDES");

					// Whether isDES is present decides, not its value: any non-null value, even
					// "false", routes the stored password through EncryptionHelper.decrypt, while
					// an absent key means it is Base64 text decoded as UTF-8. The password is not
					// trimmed, unlike the username.
					if (isDES == null) {
						String toDecode = taskContext.getConfigurationMap().get("serverPassword");
						serverPassword = new String(DatatypeConverter.parseBase64Binary(toDecode), "UTF-8");
					} else {
						String encryptedPassword = taskContext.getConfigurationMap().get("serverPassword");
						serverPassword = EncryptionHelper.decrypt(encryptedPassword);
					}
				} else {
					personalAccessToken = taskContext.getConfigurationMap().get("personalAccessToken").trim();
				}

			}

			final String displayName = pluginName + " : Uploading result file(s) to JIRA "
					+ ((isJiraServer) ? "Server" : "Cloud");
			// new char[n] holds n NUL characters, which are replaced with dashes to underline the
			// title at its exact length, e.g. 58 dashes for the 58-character Cloud title.
			final String repeated = new String(new char[displayName.length()]).replace("\0", "-");
			System.out.println("\n" + repeated + "\n" + displayName + "\n" + repeated);
			bambooBuildLogger.addBuildLogEntry("\n");
			bambooBuildLogger.addBuildLogEntry(repeated);
			bambooBuildLogger.addBuildLogEntry(displayName);
			bambooBuildLogger.addBuildLogEntry(repeated);

			System.out.println(pluginName + " : Build ID : " + taskContext.getBuildContext().getBuildNumber());
			bambooBuildLogger.addBuildLogEntry(pluginName + " : Build ID : " + taskContext.getBuildContext().getBuildNumber());

			// Configuration parameters

			String apiKey = taskContext.getConfigurationMap().get("apiKey").trim();
			String filePath = taskContext.getConfigurationMap().get("filePath").trim();
			String attachFile = taskContext.getConfigurationMap().get("attachFile").trim();
			Boolean attach = false;
			// Only the exact text "true" enables attaching; "TRUE" or "yes" leave attach false.
			if (attachFile != null && !attachFile.isEmpty() && attachFile.equals("true")) {
				attach = true;
			}
			String matchTestStepsValue = taskContext.getConfigurationMap().get("matchTestSteps");
			// by default matchTestSteps is true
			if (matchTestStepsValue == null) {
				matchTestStepsValue = "true";
			}
			boolean matchTestSteps = Boolean.parseBoolean(matchTestStepsValue);

			// The format string drives both the file-extension checks and which hierarchy option
			// keys are read further down.
			final String formatType = taskContext.getConfigurationMap().get("formatType").trim();

			final String testCycleToReuse = taskContext.getConfigurationMap().get("testCycleToReuse").trim();
			final String buildname = taskContext.getConfigurationMap().get("buildname").trim();
			final String environment = taskContext.getConfigurationMap().get("environment").trim();

			// Left non-final because the build number is appended to it once the result path has
			// been checked.
			String testcycleSummary = taskContext.getConfigurationMap().get("testcycleSummary").trim();
			final String testcycleDescription = taskContext.getConfigurationMap().get("testcycleDescription").trim();
			final String testCycleFolderPath = taskContext.getConfigurationMap().get("testCycleFolderPath").trim();
			final String testcyclePriority = taskContext.getConfigurationMap().get("testcyclePriority").trim();
			final String testcycleStatus = taskContext.getConfigurationMap().get("testcycleStatus").trim();
			final String testcycleComponents = taskContext.getConfigurationMap().get("testcycleComponents").trim();
			final String testcycleLabels = taskContext.getConfigurationMap().get("testcycleLabels").trim();
			final String testcycleFixVersionId = taskContext.getConfigurationMap().get("testcycleFixVersionId")
					.trim();
			final String testcycleSprintId = taskContext.getConfigurationMap().get("testcycleSprintId").trim();
			final String testcycleAssignee = taskContext.getConfigurationMap().get("testcycleAssignee").trim();
			final String testcycleReporter = taskContext.getConfigurationMap().get("testcycleReporter").trim();
			final String testcycleStartDate = taskContext.getConfigurationMap().get("testcycleStartDate").trim();
			final String testcycleEndDate = taskContext.getConfigurationMap().get("testcycleEndDate").trim();
			final String testcycleCustomFields = taskContext.getConfigurationMap().get("testcycleCustomFields")
					.trim();

			final String testcaseDescription = taskContext.getConfigurationMap().get("testcaseDescription").trim();
			final String testcasePrecondition = taskContext.getConfigurationMap().get("testcasePrecondition")
					.trim();
			final String testCaseFolderPath = taskContext.getConfigurationMap().get("testCaseFolderPath").trim();
			final String testcasePriority = taskContext.getConfigurationMap().get("testcasePriority").trim();
			final String testcaseStatus = taskContext.getConfigurationMap().get("testcaseStatus").trim();
			final String testcaseComponents = taskContext.getConfigurationMap().get("testcaseComponents").trim();
			final String testcaseLabels = taskContext.getConfigurationMap().get("testcaseLabels").trim();
			final String testcaseFixVersionId = taskContext.getConfigurationMap().get("testcaseFixVersionId")
					.trim();
			final String testcaseSprintId = taskContext.getConfigurationMap().get("testcaseSprintId").trim();
			final String testcaseAssignee = taskContext.getConfigurationMap().get("testcaseAssignee").trim();
			final String testcaseReporter = taskContext.getConfigurationMap().get("testcaseReporter").trim();
			final String testcaseCustomFields = taskContext.getConfigurationMap().get("testcaseCustomFields")
					.trim();

			final String testCaseExecutionComment = taskContext.getConfigurationMap()
					.get("testCaseExecutionComment").trim();
			final String testCaseExecutionAssignee = taskContext.getConfigurationMap()
					.get("testCaseExecutionAssignee").trim();
			final String testCaseExecutionCustomFields = taskContext.getConfigurationMap()
					.get("testCaseExecutionCustomFields").trim();
			final String testCaseExecutionPlannedDate = taskContext.getConfigurationMap()
					.get("testCaseExecutionPlannedDate").trim();

			final String testCycleFolderId = taskContext.getConfigurationMap().get("testCycleFolderId").trim();
			final String testCaseFolderId = taskContext.getConfigurationMap().get("testCaseFolderId").trim();

			String testcaseEstimatedTime = "";
			String testCaseExecutionActualTime = "";
			// Only the pair of time keys for the chosen instance type is read, so the other pair
			// may be absent from the map without failing the task.
			if (isJiraServer) {
				testcaseEstimatedTime = taskContext.getConfigurationMap().get("testcaseEstimatedTimeServer")
						.trim();
				testCaseExecutionActualTime = taskContext.getConfigurationMap()
						.get("testCaseExecutionActualTimeServer").trim();
			} else {
				testcaseEstimatedTime = taskContext.getConfigurationMap().get("testcaseEstimatedTimeCloud")
						.trim();
				testCaseExecutionActualTime = taskContext.getConfigurationMap()
						.get("testCaseExecutionActualTimeCloud").trim();
			}

			String automationHierarchyKey = null;
			String appendTestNameKey = null;
			// Other formats leave both keys null, and the two options below stay null for the
			// upload call.
			if (formatType.equals("junit/xml")) {
				automationHierarchyKey = "automationHierarchyJunit";
				appendTestNameKey = "appendTestNameJunit";
			} else if (formatType.equals("testng/xml")) {
				automationHierarchyKey = "automationHierarchyTestNG";
				appendTestNameKey = "appendTestNameTestNG";
			}
			Integer automationHierarchy = null;
			Boolean appendTestName = null;
			if (formatType.equals("junit/xml") || formatType.equals("testng/xml")) {
				String automationHierarchyValue = taskContext.getConfigurationMap().get(automationHierarchyKey);
				String appendTestNameValue = taskContext.getConfigurationMap().get(appendTestNameKey);

				// A blank hierarchy leaves both options null. The append flag is read only when
				// the parsed level is not 1, which includes a null level. Example: "2..." with
				// "Yes..." gives 2 and TRUE; "1..." leaves appendTestName null whatever its value;
				// an append value starting with neither "Yes" nor "No" yields null.
				if (StringUtils.isNotBlank(automationHierarchyValue)) {
					automationHierarchy = parseAutomationHierarchyOption(automationHierarchyValue);

					if (StringUtils.isNotBlank(appendTestNameValue)
							&& !Objects.equals(automationHierarchy, Integer.valueOf(1))) {
						appendTestName = (appendTestNameValue.startsWith("Yes")) ? Boolean.TRUE
								: (appendTestNameValue.startsWith("No")) ? Boolean.FALSE : null;
					}
				}
			}

			File workspaceDir = taskContext.getWorkingDirectory();

			// Backslashes become forward slashes so a Windows-style path such as "target\reports"
			// resolves as "target/reports" under the working directory.
			filePath = filePath.replace("\\", "/");
			File resultFile = new File(workspaceDir, filePath);
			if (resultFile == null || !resultFile.exists()) {
				throw new ZalteLixException(
						"Result file(s) not found : '" + workspaceDir.getAbsolutePath() + "/" + filePath + "'");
			}
			// finalPath is absolute; for a directory it is later redirected to the archive created
			// inside it.
			String finalPath = resultFile.getAbsolutePath();
			boolean isZip = false;

			// A non-empty summary is tagged with the build number, e.g. "Nightly" in build 42
			// becomes "Nightly #42"; an empty summary stays empty.
			if (testcycleSummary != null && !testcycleSummary.isEmpty()) {
				testcycleSummary = testcycleSummary + " #" + taskContext.getBuildContext().getBuildNumber();
			}

			if (resultFile.isFile()) {
				isZip = false;
				String fileName = resultFile.getName();

				// The extension checks are case-sensitive and only cover .xml and .json; an .xml
				// file must use a JUnit, TestNG or HP UFT format, and a .json file a Cucumber or
				// SpecFlow format.
				if ((fileName.endsWith(".xml") && !formatType.equals("junit/xml") && !formatType.equals("testng/xml")
						&& !formatType.equals("hpuft/xml"))) {
					throw new ZalteLixException("Cannot upload xml files when format is " + formatType);
				}

				if (fileName.endsWith(".json") && !formatType.equals("cucumber/json")
						&& !formatType.equals("specflow/json")) {
					throw new ZalteLixException("Cannot upload json files when format is " + formatType);
				}

				// A single zip file is uploaded as given, with isZip telling the upload call to
				// treat it as an archive.
				if (fileName.endsWith(".zip")) {
					isZip = true;
					System.out.println(pluginName + " : Given result file is a zip file");
				}

				System.out.println(pluginName + " : Given path is a result file");
				bambooBuildLogger.addBuildLogEntry(pluginName + " : Given path is a result file");
			} else if (resultFile.isDirectory()) {
				// A directory is always uploaded as an archive, so isZip is set before zipping.
				isZip = true;
				System.out.println(pluginName + " : Given path is a directory. Creating zip archive...");
				bambooBuildLogger.addBuildLogEntry(pluginName + " : Given path is a directory. Creating zip archive...");
				new ZipUtils(formatType);
				// The archive is written inside the directory being zipped and receives the attach
				// flag; finalPath then points at it, e.g. ".../target/reports" becomes
				// ".../target/reports/zaltelix_result.zip".
				ZipUtils.zipDirectory(finalPath, "zaltelix_result.zip", pluginName,
						bambooBuildLogger, attach);
				finalPath = finalPath + "/zaltelix_result.zip";
				System.out.println(pluginName + " : Zip file created successfully : '" + finalPath + "'");
				bambooBuildLogger.addBuildLogEntry(pluginName + " : Zip file created successfully : '" + finalPath + "'");

			} else {
				// Reached when the path exists but is neither a regular file nor a directory.
				throw new ZalteLixException("Result File '" + finalPath + "' is neither a file nor a directory.");
			}

			ZalteLixConnection connection = new ZalteLixConnection();

			// The server call gets the server URL, credentials and folder paths, while the cloud
			// call gets the region URL and folder IDs instead; the remaining arguments are passed
			// in the same order to both.
			if (isJiraServer) {
				connection.uploadToServerV4(serverUrl, apiKey, serverUsername, serverPassword, personalAccessToken,
						formatType, finalPath, attach, isZip, matchTestSteps, testCycleToReuse, buildname, environment,
						testcycleSummary, testcycleDescription, testcyclePriority, testcycleStatus, testcycleComponents,
						testcycleLabels, testcycleFixVersionId, testcycleSprintId, testcycleAssignee, testcycleReporter,
						testcycleStartDate, testcycleEndDate, testcaseDescription, testcasePrecondition, testcasePriority,
						testcaseStatus, testcaseComponents, testcaseLabels, testcaseFixVersionId, testcaseSprintId,
						testcaseAssignee, testcaseReporter, testcaseEstimatedTime, testcycleCustomFields,
						testcaseCustomFields, pluginName, bambooBuildLogger, testCycleFolderPath, testCaseFolderPath,
						testCaseExecutionComment, testCaseExecutionActualTime, testCaseExecutionAssignee,
						testCaseExecutionCustomFields, testCaseExecutionPlannedDate, automationHierarchy, appendTestName);
			} else {
				connection.uploadToCloudV4(cloudUrl, apiKey, formatType, finalPath, attach, isZip, matchTestSteps,
						testCycleToReuse, buildname, environment, testcycleSummary, testcycleDescription,
						testcyclePriority, testcycleStatus, testcycleComponents, testcycleLabels, testcycleFixVersionId,
						testcycleSprintId, testcycleAssignee, testcycleReporter, testcycleStartDate, testcycleEndDate,
						testcaseDescription, testcasePrecondition, testcasePriority, testcaseStatus, testcaseComponents,
						testcaseLabels, testcaseFixVersionId, testcaseSprintId, testcaseAssignee, testcaseReporter,
						testcaseEstimatedTime, testcycleCustomFields, testcaseCustomFields, pluginName, bambooBuildLogger,
						testCycleFolderId, testCaseFolderId, testCaseExecutionComment, testCaseExecutionActualTime,
						testCaseExecutionAssignee, testCaseExecutionCustomFields, testCaseExecutionPlannedDate,
						automationHierarchy, appendTestName);
			}
			// Reached only if the chosen upload method returned without throwing.
			builder.success();

		} catch (ZalteLixException e) {
			// ZalteLixException messages are meant for users and are written to the build log as
			// they are.
			builder.failed();
			e.printStackTrace();
			System.out.println(pluginName + " : ERROR : " + e.toString());
			bambooBuildLogger.addBuildLogEntry(pluginName + " : ERROR : " + e.getMessage());
		} catch (Exception e) {
			// For any other exception the build log gets only a generic line, while the details go
			// to standard output and the stack trace.
			builder.failed();
			e.printStackTrace();
			bambooBuildLogger.addBuildLogEntry("ERROR : Could not upload result files to ZalteLix for JIRA!");
			System.out.println(pluginName + " : ERROR : " + e.toString());
		}
		// Both outcomes end here, since each catch block only marks failure and logs, so the
		// completion line is written for success and failure alike.
		bambooBuildLogger.addBuildLogEntry(pluginName + " : Task completed" + "\n\n");
		System.out.println(pluginName + " : Task completed" + "\n\n");
		return builder.build();
	}

	/**
	 * Only the first character is examined: "1", "2" or "3" maps to that level, so "10" gives 1,
	 * and any other leading character returns null.
	 */
	private Integer parseAutomationHierarchyOption(String automationHierarchyValue) {
		Integer automationHierarchy = null;
		if (automationHierarchyValue.startsWith("1")) {
			automationHierarchy = 1;
		} else if (automationHierarchyValue.startsWith("2")) {
			automationHierarchy = 2;
		} else if (automationHierarchyValue.startsWith("3")) {
			automationHierarchy = 3;
		}
		return automationHierarchy;
	}

}
