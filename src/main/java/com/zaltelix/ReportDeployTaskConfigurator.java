/*
 * Builds, saves and shows the upload task's settings in the Bamboo task screens.
 * generateTaskConfigMap copies form values into the map that ReportDeployTask.execute reads later.
 * Server fields are written only when jiraInstance is "server", and the username and password only
 * for "basicAuth". The three fixed lists fill the choices on create, edit and view, and their
 * texts must match what execute compares. A basic-auth password is saved encrypted with isDES set,
 * and the edit form receives only an encrypted copy.
 */
package com.zaltelix;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;

public class ReportDeployTaskConfigurator extends AbstractTaskConfigurator {

	/**
	 * Format names that execute compares directly to choose the file and zip rules.
	 */
	private static final List<String> formatTypeList = ImmutableList.of("junit/xml", "testng/xml", "cucumber/json",
			"qas/json", "hpuft/xml", "specflow/json");
	private static final List<String> testAssetHierarchyList = ImmutableList.of("TestScenario-TestCase",
			"TestCase-TestStep");
	/**
	 * execute turns these labels into the digits 2, 1 and 0 by exact text match, so editing a
	 * label changes the number sent.
	 */
	private static final List<String> testCaseUpdateLevelList = ImmutableList.of(
			"2-No change in test steps while reusing Test Case.", "1-Override test steps while reusing Test Case.",	
			"0-Append test steps  while reusing Test Case.");

	@Override
	@NotNull
	public Map<String, String> generateTaskConfigMap(final ActionParametersMap params,
													 final TaskDefinition previousTaskDefinition) throws RuntimeException {
		// Starts from the base map and adds every key that execute reads; a cloud task saves no
		// credential keys.
		final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

		config.put("apiKey", params.getString("apiKey"));
		if (params.getString("jiraInstance").equals("server")) {
			config.put("serverUrl", params.getString("serverUrl"));
			config.put("serverAuthenticationType", params.getString("serverAuthenticationType"));
			if (params.getString("serverAuthenticationType").equals("basicAuth")) {
				config.put("serverUsername", params.getString("serverUsername"));
				// Marks the password as EncryptionHelper output, so execute and
				// populateContextForEdit decrypt it instead of reading Base64.
				config.put("isDES","true");
				String toEncode = params.getString("serverPassword");
				// The edit form holds the saved password only encrypted. Sent back as the form
				// showed it, it is kept instead of being encrypted a second time.
				Map<String, Object> editForm = new HashMap<>();
				// On create there is no previous definition, the map stays empty, and the
				// comparison below matches only a null password.
				if (previousTaskDefinition != null) {
					populateContextForEdit(editForm, previousTaskDefinition);
				}
				String encodedPassword = Objects.equals(toEncode, editForm.get("serverPassword")) ? toEncode
						: EncryptionHelper.encrypt(toEncode);
				config.put("serverPassword", encodedPassword);
			} else {
				config.put("personalAccessToken", params.getString("personalAccessToken"));
			}
		}
		config.put("jiraInstance", params.getString("jiraInstance"));

		config.put("testRunName", params.getString("testRunName"));
		config.put("labels", params.getString("labels"));
		config.put("sprint", params.getString("sprint"));
		config.put("versions", params.getString("versions"));
		config.put("components", params.getString("components"));
		config.put("platform", params.getString("platform"));
		config.put("comment", params.getString("comment"));
		config.put("filePath", params.getString("filePath"));
		config.put("attachFile", params.getString("attachFile"));
		config.put("formatType", params.getString("formatType"));
		config.put("testAssetHierarchy", params.getString("testAssetHierarchy"));
		config.put("testCaseUpdateLevel", params.getString("testCaseUpdateLevel"));
		config.put("testRunKey", params.getString("testRunKey"));
		config.put("jiraFields", params.getString("jiraFields"));

		return config;
	}

	@Override
	public void populateContextForCreate(@NotNull final Map<String, Object> context) {
		super.populateContextForCreate(context);
		context.put("formatTypeList", formatTypeList);
		context.put("testAssetHierarchyList", testAssetHierarchyList);
		context.put("testCaseUpdateLevelList", testCaseUpdateLevelList);
		context.put("jiraInstance", "cloud");

	}

	@Override
	public void populateContextForEdit(@NotNull final Map<String, Object> context, final TaskDefinition taskDefinition)
			throws RuntimeException{
		super.populateContextForEdit(context, taskDefinition);

		context.put("apiKey", taskDefinition.getConfiguration().get("apiKey"));

		if (taskDefinition.getConfiguration().get("jiraInstance").equals("server")) {
			context.put("serverUrl", taskDefinition.getConfiguration().get("serverUrl"));

			String authType = taskDefinition.getConfiguration().get("serverAuthenticationType");
			// A saved config with no serverAuthenticationType is shown as basic auth.
			if (authType == null) {
				authType = "basicAuth";
			}

			context.put("serverAuthenticationType", authType);
			if (authType.equals("basicAuth")) {
				context.put("serverUsername", taskDefinition.getConfiguration().get("serverUsername"));
				
				String isDES = taskDefinition.getConfiguration().get("isDES");
				// Same two-way reading as in execute: no isDES means Base64, otherwise
				// EncryptionHelper. The edit form gets the password encrypted, never in plain
				// text. The UTF-8 failure is wrapped in a RuntimeException.
				if(isDES==null) {
					try {
						String toDecode = taskDefinition.getConfiguration().get("serverPassword");
						String decoded = new String(DatatypeConverter.parseBase64Binary(toDecode), "UTF-8");
						context.put("serverPassword", EncryptionHelper.encrypt(decoded));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						throw new RuntimeException("Cannot Authenticate User");
					}
				}else{
					String toDecode = taskDefinition.getConfiguration().get("serverPassword");
					String decodedPassword = EncryptionHelper.decrypt(toDecode);
					// The password is decrypted and encrypted again. generateTaskConfigMap
					// compares the submitted value with the value made here to decide whether to
					// keep the stored password.
					context.put("serverPassword", EncryptionHelper.encrypt(decodedPassword));
				}
				
				
			} else {
				context.put("personalAccessToken", taskDefinition.getConfiguration().get("personalAccessToken"));
			}
		}
		context.put("jiraInstance", taskDefinition.getConfiguration().get("jiraInstance"));
		context.put("testRunName", taskDefinition.getConfiguration().get("testRunName"));
		context.put("labels", taskDefinition.getConfiguration().get("labels"));
		context.put("sprint", taskDefinition.getConfiguration().get("sprint"));
		context.put("versions", taskDefinition.getConfiguration().get("versions"));
		context.put("components", taskDefinition.getConfiguration().get("components"));
		context.put("platform", taskDefinition.getConfiguration().get("platform"));
		context.put("comment", taskDefinition.getConfiguration().get("comment"));
		context.put("filePath", taskDefinition.getConfiguration().get("filePath"));
		context.put("attachFile", taskDefinition.getConfiguration().get("attachFile"));
		context.put("formatTypeList", formatTypeList);
		context.put("formatType", taskDefinition.getConfiguration().get("formatType"));
		context.put("testAssetHierarchyList", testAssetHierarchyList);
		context.put("testAssetHierarchy", taskDefinition.getConfiguration().get("testAssetHierarchy"));
		context.put("testCaseUpdateLevelList", testCaseUpdateLevelList);
		context.put("testCaseUpdateLevel", taskDefinition.getConfiguration().get("testCaseUpdateLevel"));
		context.put("testRunKey", taskDefinition.getConfiguration().get("testRunKey"));
		context.put("jiraFields", taskDefinition.getConfiguration().get("jiraFields"));
	}

	@Override
	public void populateContextForView(@NotNull final Map<String, Object> context, final TaskDefinition taskDefinition) {
		super.populateContextForView(context, taskDefinition);

		context.put("apiKey", taskDefinition.getConfiguration().get("apiKey"));
		if (taskDefinition.getConfiguration().get("jiraInstance").equals("server")) {
			context.put("serverUrl", taskDefinition.getConfiguration().get("serverUrl"));
			context.put("serverUsername", taskDefinition.getConfiguration().get("serverUsername"));
		}

		context.put("jiraInstance", taskDefinition.getConfiguration().get("jiraInstance"));
		context.put("testRunName", taskDefinition.getConfiguration().get("testRunName"));
		context.put("labels", taskDefinition.getConfiguration().get("labels"));
		context.put("sprint", taskDefinition.getConfiguration().get("sprint"));
		context.put("versions", taskDefinition.getConfiguration().get("versions"));
		context.put("components", taskDefinition.getConfiguration().get("components"));
		context.put("platform", taskDefinition.getConfiguration().get("platform"));
		context.put("comment", taskDefinition.getConfiguration().get("comment"));
		context.put("filePath", taskDefinition.getConfiguration().get("filePath"));
		context.put("attachFile", taskDefinition.getConfiguration().get("attachFile"));
		context.put("formatTypeList", formatTypeList);
		context.put("formatType", taskDefinition.getConfiguration().get("formatType"));
		context.put("testAssetHierarchyList", testAssetHierarchyList);
		context.put("testAssetHierarchy", taskDefinition.getConfiguration().get("testAssetHierarchy"));
		context.put("testCaseUpdateLevelList", testCaseUpdateLevelList);
		context.put("testCaseUpdateLevel", taskDefinition.getConfiguration().get("testCaseUpdateLevel"));
		context.put("testRunKey", taskDefinition.getConfiguration().get("testRunKey"));
		context.put("jiraFields", taskDefinition.getConfiguration().get("jiraFields"));
	}
}
