/*
 * Uploads test result files from a Bamboo build to JIRA, either to a configured server or to the
 * cloud URL read from a bundled properties file. execute reads the saved task configuration and
 * resolves the server credentials. It then checks the result path against the chosen format, zips
 * directories when needed, and passes the final path and all fields to ZalteLixConnection.
 * Progress lines go to both standard output and the build log. Any exception marks the task failed
 * instead of leaving execute, and the "Task completed" entry is logged on both success and
 * failure.
 */
package com.zaltelix;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class ReportDeployTask implements TaskType {

	/**
	 * Succeeds only when every step, including the upload call, returns without throwing; each
	 * failure is turned into a failed result.
	 */
	@Override
	@NotNull
	public TaskResult execute(@NotNull final TaskContext taskContext) throws TaskException, RuntimeException {

		final String pluginName = "ZalteLix for JIRA";
		final BuildLogger bambooBuildLogger = taskContext.getBuildLogger();

		final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext);
		try {
			String cloudUrl = null;
			try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("zaltelix_prop.properties")) {
				// The cloud URL always comes from the bundled properties file, even for server
				// uploads. Any problem here, such as a missing file or a missing key that makes
				// toString throw, becomes a ZalteLixException and fails the task.
				Properties properties = new Properties();
				properties.load(inputStream);
				cloudUrl = properties.getProperty("zaltelix.cloud.url").toString();
			}catch(Exception e){
                System.out.println(pluginName+" : ERROR : "+e.toString());
				throw new ZalteLixException("Failed to read ZalteLix properties");
			}
			String serverUrl = "", serverUsername = "", serverPassword = "", personalAccessToken = "";
			boolean isBasicAuth = false, isJiraServer = false;
			// Any jiraInstance other than "server" is treated as cloud, and the server URL and
			// credentials then stay empty strings.
			if (taskContext.getConfigurationMap().get("jiraInstance").equals("server")) {
				isJiraServer = true;
				serverUrl = taskContext.getConfigurationMap().get("serverUrl").trim();

				String authenticationType = taskContext.getConfigurationMap().get("serverAuthenticationType").trim();
				// Any authentication type other than "basicAuth" is read as a personal access
				// token.
				isBasicAuth = authenticationType.equals("basicAuth");

				if (isBasicAuth) {
					serverUsername = taskContext.getConfigurationMap().get("serverUsername").trim();
					// The configurator sets isDES to "true" on every basic-auth save, so the
					// password is then decrypted with EncryptionHelper; without the key the stored
					// password is read as Base64 text in UTF-8.
					String isDES = taskContext.getConfigurationMap().get("isDES");
					
					if(isDES==null) {
						String toDecode = taskContext.getConfigurationMap().get("serverPassword");
						serverPassword = new String(DatatypeConverter.parseBase64Binary(toDecode), "UTF-8");
					}else{
						String encryptedPassword = taskContext.getConfigurationMap().get("serverPassword");
						serverPassword = EncryptionHelper.decrypt(encryptedPassword);
					}
				} else {
					personalAccessToken = taskContext.getConfigurationMap().get("personalAccessToken").trim();
				}
			}

			String displayName = pluginName+" : Uploading result file(s) to JIRA "+(isJiraServer?"Server":"Cloud");
			// A new char array is filled with '\0', and each of those becomes '-', giving a rule
			// exactly as long as the title; a 40-character title gets 40 dashes.
			String repeated = new String(new char[displayName.length()]).replace("\0", "-");
			System.out.println(
					"\n"+repeated+"\n"+
					displayName+"\n"+
					repeated);
			bambooBuildLogger.addBuildLogEntry("\n");
			bambooBuildLogger.addBuildLogEntry(repeated);
			bambooBuildLogger.addBuildLogEntry(displayName);
			bambooBuildLogger.addBuildLogEntry(repeated);

	        System.out.println(pluginName+" : Build ID : "+taskContext.getBuildContext().getBuildNumber());
			bambooBuildLogger.addBuildLogEntry(pluginName+" : Build ID : "+taskContext.getBuildContext().getBuildNumber());

			String apiKey = taskContext.getConfigurationMap().get("apiKey").trim();
			String testRunName = taskContext.getConfigurationMap().get("testRunName").trim();
			String labels = taskContext.getConfigurationMap().get("labels");
			String sprint = taskContext.getConfigurationMap().get("sprint").trim();
			String versions = taskContext.getConfigurationMap().get("versions").trim();
			String components = taskContext.getConfigurationMap().get("components").trim();
			String platform = taskContext.getConfigurationMap().get("platform").trim();
			String comment = taskContext.getConfigurationMap().get("comment");
			String filePath = taskContext.getConfigurationMap().get("filePath").trim();
			
			String attachFile = taskContext.getConfigurationMap().get("attachFile");
			Boolean attach = false;	
			// Only the exact text "true" turns on attaching; null, empty or any other value leaves
			// it off.
			if (!(attachFile == null || attachFile.isEmpty()) && attachFile.equals("true")) {
				attach = true;
			}
			
			String formatType = taskContext.getConfigurationMap().get("formatType");
			String testAssetHierarchy = taskContext.getConfigurationMap().get("testAssetHierarchy");
			String testCaseUpdateLevel = taskContext.getConfigurationMap().get("testCaseUpdateLevel");
			String testRunKey = taskContext.getConfigurationMap().get("testRunKey");			
			String jiraFields = taskContext.getConfigurationMap().get("jiraFields");
			String testCaseUpdateLevelNumber = "";
			// The labels must match the configurator's list character for character, including the
			// double space in the first one; a label that matches none leaves the number as an
			// empty string.
			if (testCaseUpdateLevel.equals("0-Append test steps  while reusing Test Case.")) {
				testCaseUpdateLevelNumber = "0";
			}
			else if (testCaseUpdateLevel.equals("1-Override test steps while reusing Test Case.")) {
				testCaseUpdateLevelNumber = "1";
			}
			else if (testCaseUpdateLevel.equals("2-No change in test steps while reusing Test Case.")) {
				testCaseUpdateLevelNumber = "2";
			}

			File workspaceDir = taskContext.getWorkingDirectory();
			JSONArray jiraFieldsJsonArray = null;

			if (jiraFields != null && !jiraFields.isEmpty()) {
				// The text must parse to a JSON array; a JSON object fails the cast, and that
				// exception ends in the generic failure branch.
				jiraFieldsJsonArray = (JSONArray) new JSONParser().parse(jiraFields);
			}

			if (!(testRunName == null || testRunName.isEmpty())) {
				// The build number is appended only to a non-empty name, so "Nightly" in build 42
				// becomes "Nightly #42".
				testRunName = testRunName + " #" + taskContext.getBuildContext().getBuildNumber();
			}

			// Backslashes become forward slashes before the path is resolved against the build's
			// working directory.
			filePath = filePath.replace("\\", "/");
			File resultFile = new File(workspaceDir, filePath);

			if (resultFile == null || !resultFile.exists()) {
				throw new ZalteLixException("Result file(s) not found : '" + workspaceDir.getAbsolutePath() +"/"+filePath+ "'");
			}
			String finalPath = resultFile.getAbsolutePath();
			boolean isZip = false;

			// A QAS directory is tested first; a directory with any other format falls through to
			// the generic zip branch below.
			if (formatType.equals("qas/json") && resultFile.isDirectory()) {
				System.out.println(pluginName+" : Given path is a directory. Looking for QAS result directory...");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Given path is a directory. Looking for QAS result directory...");
				isZip = true;
				File[] dirs = resultFile.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File directory, String fileName) {
						// Keeps only entries whose names are exactly 20 characters long; the loop
						// below checks that each kept entry is a directory.
						return (directory.isDirectory() && fileName.length() == 20);
					}
				});
				// Picks the most recently modified match; because the comparison is strict, the
				// first of two equal times wins.
				long currentTime = 0;
				File latestDir = null;
				for (File adir : dirs) {
					if (adir.isDirectory() && adir.lastModified() > currentTime) {
						latestDir = adir;
						currentTime = adir.lastModified();
					}
				}
				if (latestDir == null) {
					throw new ZalteLixException("Results' directory of type QAS not found in given directory '" + resultFile.getAbsolutePath() +"'");
				}
				System.out.println(pluginName+" : Creating zip archive for QAS in directory '" + latestDir.getAbsolutePath()+"'");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Creating zip archive for QAS in directory '" + latestDir.getAbsolutePath()+"'");
				
				ZipUtils zu = new ZipUtils(formatType);
				// The archive is written inside the chosen directory, and its existence is checked
				// next before its path is used.
				zu.zipDirectory(latestDir.getAbsolutePath(), "zaltelix_result.zip", pluginName, bambooBuildLogger, attach);

				File zipArchive = new File(latestDir, "zaltelix_result.zip");
				if (zipArchive == null || !zipArchive.exists()) {
					throw new ZalteLixException("Failed to create zip archive for QAS results at directory '"+ latestDir.getAbsolutePath() +"'");					
				}
				finalPath = zipArchive.getAbsolutePath();
				System.out.println(pluginName+" : Zip file created successfully : '" + finalPath+"'");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Zip file created successfully : '" + finalPath+"'");
			} else if (resultFile.isFile()) {
				String fileName = resultFile.getName();
				// The extension must fit the format: .xml only with junit, testng or hpuft, .json
				// only with cucumber or specflow. For example, results.json with junit/xml is
				// rejected, while other extensions pass unchecked.
				if (fileName.endsWith(".xml") && !formatType.equals("junit/xml") && !formatType.equals("testng/xml")
						&& !formatType.equals("hpuft/xml")) {
					throw new ZalteLixException("Cannot upload xml files when format is " + formatType);
				}
				else if (fileName.endsWith(".json") && !formatType.equals("cucumber/json") && !formatType.equals("specflow/json")) {
					throw new ZalteLixException("Cannot upload json files when format is " + formatType);
				}
				isZip = false;
				System.out.println(pluginName+" : Given path is a result file");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Given path is a result file");
			} else if (resultFile.isDirectory()) {
				isZip = true;
				System.out.println(pluginName+" : Given path is a directory. Creating zip archive...");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Given path is a directory. Creating zip archive...");
				
				ZipUtils zu = new ZipUtils(formatType);
				zu.zipDirectory(finalPath, "zaltelix_result.zip", pluginName, bambooBuildLogger, attach);
				// Unlike the QAS branch, this path is built by joining text and is not checked for
				// existence before the upload.
				finalPath = finalPath + "/zaltelix_result.zip";
				System.out.println(pluginName+" : Zip file created successfully : '" + finalPath+"'");
				bambooBuildLogger.addBuildLogEntry(pluginName+" : Zip file created successfully : '" + finalPath+"'");				
			} else {
				// Reached when the path exists but is neither a regular file nor a directory.
				throw new ZalteLixException("Result File '" + finalPath + "' is neither a file nor a directory.");
			}

			ZalteLixConnection connection = new ZalteLixConnection();
			
			// The server call gets the URL and credentials; the cloud call gets the properties URL
			// with the API key only. The two calls take their arguments in different orders.
			if (isJiraServer) {

				connection.uploadToServer(
						serverUrl, apiKey, serverUsername, serverPassword, personalAccessToken, testRunName, formatType, finalPath, attach, 
						labels, sprint, versions, components, platform, comment, testAssetHierarchy, testCaseUpdateLevelNumber, 
						testRunKey, jiraFieldsJsonArray, isZip, pluginName, bambooBuildLogger);
			} else {

				connection.uploadToCloud(
						cloudUrl, apiKey, formatType, testAssetHierarchy, testCaseUpdateLevelNumber, 
						testRunName, platform, labels, versions, components, sprint, comment, 
						testRunKey, jiraFieldsJsonArray, finalPath, attach, isZip, pluginName, bambooBuildLogger);
			}
			builder.success();
		} catch (ZalteLixException e) {
			builder.failed();
			e.printStackTrace();
			System.out.println(pluginName+" : ERROR : "+e.toString());
            bambooBuildLogger.addBuildLogEntry(pluginName+" : ERROR : "+e.getMessage());
		} catch (Exception e) {
			builder.failed();
			e.printStackTrace();
            bambooBuildLogger.addBuildLogEntry("ERROR : Could not upload result files to ZalteLix for JIRA!");
            System.out.println(pluginName+" : ERROR : "+e.toString());
		}
        bambooBuildLogger.addBuildLogEntry(pluginName+" : Task completed\n\n");
        System.out.println(pluginName+" : Task completed\n\n");
		return builder.build();
	}
}
