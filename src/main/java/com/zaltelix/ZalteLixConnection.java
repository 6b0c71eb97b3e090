/*
 * Sends a build's test-result file to a remote import service and writes progress to both standard
 * output and the Bamboo build log. There are four public upload methods. uploadToServer sends the
 * options and the file together in one multipart POST. uploadToCloud, uploadToCloudV4 and
 * uploadToServerV4 work in two steps: a JSON request returns a "url", and the file is then sent to
 * that URL, by PUT for the cloud methods and by multipart POST for uploadToServerV4. The class has
 * no fields, so no state is shared, and each call creates and closes its own HTTP clients. An
 * exception thrown inside a method's main try block is logged and then replaced by a
 * ZalteLixException with a fixed message.
 */
package com.zaltelix;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Uploads automation result files to ZalteLix for JIRA on a JIRA server or JIRA cloud instance. Each
 * upload logs to both the console and the Bamboo build log. All upload methods are synchronized,
 * so one instance runs only one upload at a time.
 */
public class ZalteLixConnection {

    /**
     * Sends the result file and its options in one multipart POST to the server import endpoint.
     * Optional text fields are added only when non-null and non-empty. Any failure surfaces as a
     * single ZalteLixException.
     */
    public synchronized void uploadToServer(String serverUrl, String apiKey, String serverUsername, String serverPassword, String personalAccessToken, String testRunName,
	    String formatType, String filePath, boolean attachFile, String labels, String sprint, String versions, String components, String platform, String comment,
	    String testAssetHierarchy, String testCaseUpdateLevel,
	    String testRunKey, JSONArray jiraFieldsJsonArray, boolean isZip, String pluginName, BuildLogger bambooBuildLogger) throws IOException, ZalteLixException {
	// Both are declared before the try so the finally block can close whichever one was created.
	// They start as null, so a failure before the client or the response exists skips that close.
	CloseableHttpClient httpClient = null;
	CloseableHttpResponse response = null;
	try {
	    // log to console
	    System.out.println(pluginName + " : Uploading file '" + filePath + "' to JIRA server...");

	    // log to Bamboo
	    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "JIRA URL : " + serverUrl);
	    // The URL and file path are logged before any request is built, so they appear in the
	    // build log even when a later step fails.
	    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "File Path :" + filePath);

	    // build post call
	    httpClient = HttpClients.createDefault();
	    // serverUrl is joined to the import path exactly as given. Unlike uploadToServerV4, no
	    // trailing slash is removed first.
	    HttpPost postCall = new HttpPost(serverUrl + "/rest/qtm/latest/automation/importresults");
	    System.out.println(pluginName + " : Using server URL : '" + serverUrl + "/rest/qtm/latest/automation/importresults'");

	    // include bearer or basic authentication info
	    if (StringUtils.isNotBlank(personalAccessToken)) {
		// The token branch is taken whenever the token has at least one non-whitespace character.
		// A token made only of spaces counts as blank, and the username and password are used
		// instead.
		String bearerToken = "Bearer " + personalAccessToken;
		postCall.addHeader("Authorization", bearerToken);
	    } else {
		// The pair is built as "user:password". A null username or password becomes the text
		// "null" in the pair, because Java string concatenation does that.
		String toEncode = serverUsername + ":" + serverPassword;
		byte[] message = toEncode.getBytes("UTF-8");
		// The UTF-8 bytes of the pair are Base64 encoded. For example, username "u" and password
		// "p" give "u:p", which encodes to "dTpw", so the header value is "Basic dTpw".
		String encoded = DatatypeConverter.printBase64Binary(message);
		String basicAuth = "Basic " + encoded;
		postCall.addHeader("Authorization", basicAuth);
	    }

	    // include apikey, format and test run name in post request
	    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    // The text parts go as UTF-8, so text outside Latin-1 arrives as it was given.
	    ContentType textPlain = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
	    // apiKey is always added as the first part, with no check that it is empty.
	    builder.addTextBody("apiKey", apiKey, textPlain);
	    // Only a non-null, non-empty name is sent and logged. In that case the server receives no
	    // testRunName part at all, rather than an empty one.
	    if (testRunName != null && !testRunName.isEmpty()) {
	        bambooBuildLogger.addBuildLogEntry(pluginName + " : Test Run Name : " + "'" + testRunName + "'");
	        System.out.println(pluginName + " : Test Run Name : " + "'" + testRunName + "'");
	        builder.addTextBody("testRunName", testRunName, textPlain);
	    }
	    // format is added for every call, whatever its value, and is logged to both outputs.
	    builder.addTextBody("format", formatType, textPlain);
	    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Format : " + formatType);
	    System.out.println(pluginName + " : Format : " + "'" + formatType + "'");

		// isZip is always sent as the literal text "true" or "false", so the field is present
		// either way. Only the log line depends on its value.
		builder.addTextBody("isZip", isZip ? "true" : "false", textPlain);
		if(isZip) {
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result file is a Zip archive");
			System.out.println(pluginName + " : " + "Result file is a Zip archive");
		}

		// Only these two hierarchy values are accepted, compared ignoring case. Any other value,
		// including null, is dropped without a message, because equalsIgnoreCase on a literal
		// returns false for null. For example, "testcase-teststep" passes and is sent with that
		// same lower-case spelling.
		if ("TestCase-TestStep".equalsIgnoreCase(testAssetHierarchy) || "TestScenario-TestCase".equalsIgnoreCase(testAssetHierarchy)) {
			builder.addTextBody("testAssetHierarchy", testAssetHierarchy, textPlain);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test asset hierarchy : " + testAssetHierarchy);
			System.out.println(pluginName + " : " + "Test asset hierarchy : " + "'" + testAssetHierarchy + "'");

			// testCaseUpdateLevel applies only to the TestCase-TestStep hierarchy and is sent as
			// given, even if empty; null is sent as empty.
			if ("TestCase-TestStep".equalsIgnoreCase(testAssetHierarchy)) {
				// defaultString turns null into "". For example, the TestCase-TestStep hierarchy
				// with a null update level still sends a testCaseUpdateLevel part with empty text.
				builder.addTextBody("testCaseUpdateLevel", StringUtils.defaultString(testCaseUpdateLevel), textPlain);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Update Level : " + testCaseUpdateLevel);
				System.out.println(pluginName +" : "+"Test Case Update Level : "+testCaseUpdateLevel);
			}
		}

		// A false flag adds no part, so the server sees the field missing rather than "false".
		if (attachFile) {
			builder.addTextBody("attachFile", "true", textPlain);
		}

		// This and the optional fields below follow one rule: null and "" are skipped, but
		// whitespace-only text such as " " is sent as it is.
		if (platform != null && !platform.isEmpty()) {
			builder.addTextBody("platform", platform, textPlain);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Platform : " + platform);
			System.out.println(pluginName + " : Platform " + "'" + platform + "'");
		}

	    // Labels are sent as one text part exactly as given. No splitting on commas is done here,
	    // unlike the V4 methods.
	    if (labels != null && !labels.isEmpty()) {
		builder.addTextBody("labels", labels, textPlain);
		bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Labels : " + labels);
		System.out.println(pluginName + " : Labels " + "'" + labels + "'");
	    }

	    // Versions pass through unchanged as one text part, under the same null-or-empty rule.
	    if (versions != null && !versions.isEmpty()) {
		builder.addTextBody("versions", versions, textPlain);
		bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Versions : " + versions);
		System.out.println(pluginName + " : Versions " + "'" + versions + "'");
	    }

	    // Components are also sent as a single undivided string.
	    if (components != null && !components.isEmpty()) {
		builder.addTextBody("components", components, textPlain);
		bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Components : " + components);
		System.out.println(pluginName + " : Components " + "'" + components + "'");
	    }

	    // The sprint value is forwarded as given, with no check on its format.
	    if (sprint != null && !sprint.isEmpty()) {
		builder.addTextBody("sprint", sprint, textPlain);
		bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Sprint : " + sprint);
		System.out.println(pluginName + " : Sprint " + "'" + sprint + "'");
	    }
	    
	    // The comment goes out as a UTF-8 text part, so multi-line or non-Latin text is kept.
	    if (comment != null && !comment.isEmpty()) {
	        builder.addTextBody("comment", comment, textPlain);
	        bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Comment : " + comment);
	        System.out.println(pluginName + " : Comment " + "'" + comment + "'");	
	    }

	    // A non-empty run key is sent alongside testRunName when both are given. This method does
	    // not choose between them.
	    if (testRunKey != null && !testRunKey.isEmpty()) {
	        builder.addTextBody("testRunKey", testRunKey, textPlain);
	        bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Run Key : " + testRunKey);
	        System.out.println(pluginName + " : Test Run Key " + "'" + testRunKey + "'");	
		}

		// The array is serialized to JSON text and sent as a plain text part, not as structured
		// JSON. An empty array is still sent, as "[]".
		if (jiraFieldsJsonArray != null) {
			builder.addTextBody("JIRAFields", jiraFieldsJsonArray.toString(), textPlain);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "JIRA Fields : " + jiraFieldsJsonArray.toString());
			System.out.println(pluginName + " : JIRA Fields : " + jiraFieldsJsonArray.toString());
		}

	    // include file
	    File resultFile = new File(filePath);
	    // The stream is opened here, before the request exists, so a missing or unreadable file
	    // throws FileNotFoundException without contacting the server, and ends in the generic
	    // error. The part carries only the file's name, not its directory.
	    builder.addBinaryBody("file", new FileInputStream(resultFile), ContentType.APPLICATION_OCTET_STREAM, resultFile.getName());
	    // The multipart body is built only after every optional part has been added. Parts added
	    // to builder after this point would not be sent.
	    HttpEntity multipart = builder.build();
	    postCall.setEntity(multipart);

	    // execute post call
	    response = httpClient.execute(postCall);

	    // handle response codes
	    // authentication failed
	    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
		// A 401 is checked first so its log line reports the status. The ZalteLixException thrown
		// here is caught by the catch block below, so the caller receives the generic message and
		// the authentication text appears only in the logged exception.
		bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Status Code : " + response.getStatusLine().getStatusCode());
		throw new ZalteLixException("JIRA authentication failed!");
	    } else {
		
	    	// Any status other than 200 fails, including other 2xx codes such as 201 or 204.
	    	if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Status Code : " + response.getStatusLine().getStatusCode());
                throw new ZalteLixException("Error uploading results to server.");
	    	}	else {
	    		
	    		HttpEntity entity = response.getEntity();
	    		// The whole response body is read into a string before parsing, which also
	    		// consumes the entity.
	    		String responseContent = EntityUtils.toString(entity);
	    		// The body must be a JSON object. A top-level array or scalar makes the cast throw
	    		// ClassCastException, and malformed text throws ParseException. Both end in the
	    		// generic error.
	    		JSONObject responseJson = (JSONObject) new JSONParser().parse(responseContent);
	    		// success is compared as text, so a JSON boolean true and the string "true" both
	    		// match. A response with no success key makes toString throw NullPointerException,
	    		// which ends in the generic error.
	    		if ((responseJson.get("success").toString()).equals("true")) {
	    			// On success the result object must contain testRunUrl, testRunKey and
	    			// message. Any of them missing throws NullPointerException after earlier lines
	    			// may already have been logged.
	    			JSONObject resultdata = (JSONObject) responseJson.get("result");
	    			System.out.println(pluginName + " : Test Result URL : " + (resultdata.get("testRunUrl").toString()));
	    			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Result URL : " + (resultdata.get("testRunUrl").toString()));
	    			System.out.println(pluginName + " : Test Run Key : " + (resultdata.get("testRunKey").toString()));
	    			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Run Key : " + (resultdata.get("testRunKey").toString()));
	    			System.out.println(pluginName + " : Response Message : " + (resultdata.get("message").toString()));
	    			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Response Message : " + (resultdata.get("message").toString()));
	    		} else if ((responseJson.get("success").toString()).equals("false")) {
	    			// The server's errorMessage is printed here and carried in the thrown
	    			// exception. The catch below replaces it with the generic text, so the
	    			// specific message survives only in the ERROR log lines.
	    			System.out.println(pluginName + " : Error Message : " + (responseJson.get("errorMessage").toString()));
	    			throw new ZalteLixException( (responseJson.get("errorMessage").toString()));
	    		} else if ((responseJson.get("success").toString()).equals("error")) {
				// The "error" value reports the HTTP status, which is always 200 at this point
				// because every other status was rejected above. A success value other than true,
				// false or error matches no branch, and the method returns normally without
				// logging a result.
				System.out.println(pluginName + " : "
						+ "Error has occurred while uploading the file with response code : "
						+ response.getStatusLine().getStatusCode());
				throw new ZalteLixException(
						pluginName + " : "
								+ "Error has occurred while uploading the file with response code : "
								+ response.getStatusLine().getStatusCode());
	    		}
				}
	    }
	} catch (Exception e) {
	    // e.toString() puts the exception class and message in both logs. The new exception is
	    // built from a fixed string only, with no cause attached, so the caller cannot see the
	    // original exception.
	    System.out.println(pluginName + " : " + "ERROR : " + e.toString());
	    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "ERROR : " + e.toString());
	    e.printStackTrace();
	    throw new ZalteLixException("Error uploading result file(s) to JIRA server!");
	} finally {
	    // The client is closed before the response. Either close can throw IOException, which
	    // leaves the method directly rather than as a ZalteLixException.
	    if (httpClient != null) {
		httpClient.close();
	    }
	    if (response != null) {
		response.close();
	    }
	}

	return;
    }

    /**
     * Legacy cloud upload. A JSON POST to cloudUrl carries apiKey and the options in the body with
     * no Authorization header, and its reply must have isSuccess set to true and contain a url.
     * The file bytes are then sent by PUT to that url, with retries only for SSL failures. Every
     * exception from either step is logged and replaced by one generic ZalteLixException.
     */
    public synchronized void uploadToCloud(String cloudUrl, String apiKey, String formatType, String testAssetHierarchy, String testCaseUpdateLevel, String testRunName, String platform,
	    						String labels, String versions, String components, String sprint, String comment, String testRunKey, JSONArray jiraFieldsJsonArray, String filePath, boolean attachFile, boolean isZip,
	    							String pluginName, BuildLogger bambooBuildLogger) throws ParseException, IOException, ZalteLixException {
		try {
			System.out.println(pluginName + " : Uploading file '" + filePath + "' to JIRA cloud...");
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "File Path : " + filePath);

		    // The response and client are local to the try, so they are closed only on the normal
		    // path after the body is read. Parsing and the file PUT then run without the first
		    // connection held open.
		    CloseableHttpResponse response = null;
		    CloseableHttpClient httpClient = HttpClients.createDefault();
		    HttpPost post = new HttpPost(cloudUrl);
		    System.out.println(pluginName + " : Using cloud URL : " + "'" + cloudUrl + "'");

			// The body is a JSON string, so both headers declare JSON. The reply is parsed as JSON
			// below.
			post.addHeader("Content-Type", "application/json");
		    post.addHeader("Accept", "application/json");

		    JSONObject reqJson = new JSONObject();
		    // Unlike the server methods, the key travels inside the JSON body rather than as a
		    // multipart part or a header.
		    reqJson.put("apiKey", apiKey);
		    reqJson.put("format", formatType);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Format : " + "'" + formatType + "'");
			System.out.println(pluginName + " : Format : " + "'" + formatType + "'");

			// isZip is stored as a JSON boolean, not as the text "true" or "false" used in the
			// multipart upload.
			reqJson.put("isZip", isZip);
			if(isZip) {
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result file is a Zip archive");
				System.out.println(pluginName + " : " + "Result file is a Zip archive");
			}
		    // The run name is added under the same null-or-empty rule, but this method does not
		    // log it.
		    if (testRunName != null && !testRunName.isEmpty()) {
		    	reqJson.put("testRunName", testRunName);
		    }

			// The hierarchy rule matches uploadToServer: only the two names, compared ignoring
			// case, are sent, and anything else is dropped.
			if ("TestCase-TestStep".equalsIgnoreCase(testAssetHierarchy)|| "TestScenario-TestCase".equalsIgnoreCase(testAssetHierarchy)) {
				reqJson.put("testAssetHierarchy", testAssetHierarchy);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test asset hierarchy : " + testAssetHierarchy);
				System.out.println(pluginName + " : " + "Test asset hierarchy : " + "'" + testAssetHierarchy + "'");

				if ("TestCase-TestStep".equalsIgnoreCase(testAssetHierarchy)) {
					// Here the update level is put as given. A null value is written by
					// json-simple as JSON null, whereas uploadToServer sends an empty string.
					reqJson.put("testCaseUpdateLevel", testCaseUpdateLevel);
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Update Level : " + testCaseUpdateLevel);
					System.out.println(pluginName +"Test Case Update Level "+testCaseUpdateLevel);
				}
			}

			if (attachFile) {
				// Only a true flag is stored, as a JSON boolean. A false flag leaves the key out.
				reqJson.put("attachFile", attachFile);
			}

			if (platform != null && !platform.isEmpty()) {
				// This and the following string options use the null-or-empty rule and are stored
				// as JSON strings exactly as given.
				reqJson.put("platform", platform);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Platform : " + platform);
				System.out.println(pluginName + " : Platform " + "'" + platform + "'");
			}
			
		    if (labels != null && !labels.isEmpty()) {
		    	reqJson.put("labels", labels);
		    	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Labels : " + labels);
		    	System.out.println(pluginName + " : Labels " + "'" + labels + "'");
		    }
		    if (versions != null && !versions.isEmpty()) {
		    	reqJson.put("versions", versions);
		    	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Versions : " + versions);
		    	System.out.println(pluginName + " : Versions " + "'" + versions + "'");
		    }
		    if (components != null && !components.isEmpty()) {
		    	reqJson.put("components", components);
		    	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Components : " + components);
		    	System.out.println(pluginName + " : Components " + "'" + components + "'");
		    }
		    if (sprint != null && !sprint.isEmpty()) {
		    	reqJson.put("sprint", sprint);
		    	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Sprint : " + sprint);
		    	System.out.println(pluginName + " : Sprint " + "'" + sprint + "'");
		    }
		    if (comment != null && !comment.isEmpty()) {
	        	// The value is logged before it is stored. The order makes no difference to the
	        	// request.
	        	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Comment : " + comment);
	            System.out.println(pluginName + " : Comment " + "'" + comment + "'");
	            reqJson.put("comment", comment);
		    }
		    if (testRunKey != null && !testRunKey.isEmpty()) {
		    	reqJson.put("testRunKey", testRunKey);
		    	bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Run Key : " + testRunKey);
		        System.out.println(pluginName + " : Test Run Key " + "'" + testRunKey + "'");	
			}
			if (jiraFieldsJsonArray != null) {
				// The array is nested as real JSON, so the server receives structured JSON rather
				// than the serialized string sent by uploadToServer.
				reqJson.put("JIRAFields", jiraFieldsJsonArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "JIRA Fields : " + jiraFieldsJsonArray.toString());
				System.out.println(pluginName + " : JIRA Fields : " + jiraFieldsJsonArray.toString());
			}

		    // Send signal to jira to upload file
		    post.setEntity(
			new StringEntity(reqJson.toJSONString(), StandardCharsets.UTF_8));
		    // The body was encoded as UTF-8 by StringEntity above, so non-ASCII option text is
		    // kept.
		    response = httpClient.execute(post);
		    HttpEntity entity = response.getEntity();
		    // The body is read completely before the response and client are closed. Reading after
		    // the close would fail.
		    String content = EntityUtils.toString(entity);
		    response.close();
		    httpClient.close();

		    //check response
		    JSONParser parser = new JSONParser();
		    // The body must be a JSON object, or the cast throws.
		    JSONObject responseJson = (JSONObject) parser.parse(content);
		    // isSuccess must be a JSON boolean. If the key is missing, unboxing null throws
		    // NullPointerException. If it holds a string, the cast throws ClassCastException. Both
		    // reach the generic error.
		    if (!((Boolean) responseJson.get("isSuccess"))) {
			// On failure the server's errorMessage becomes part of this exception's text, and the
			// catch below then logs it.
			throw new ZalteLixException("Error uploading result(s) to JIRA cloud. " + responseJson.get("errorMessage").toString());
		    }

		    // upload results file
		    File resultFile = new File(filePath);
		    // The returned url is where the file goes next. If it is missing, building the URL
		    // fails and ends in the generic error before any file bytes are sent.
		    String fileUploadUrl = (String) responseJson.get("url");
		    URL url = new URL(fileUploadUrl);
		    boolean repeatRequest = true;
		    int maxRepeat = 3;
		    // At most three PUT attempts, and only an SSLException leads to another one. With
		    // maxRepeat starting at 3, the attempts report 2, 1 and 0 remaining. The third SSL
		    // failure throws at the check below. Any other exception, including the
		    // ZalteLixException for a non-200 status, leaves the loop at once and reaches the outer
		    // catch.
		    while(repeatRequest && maxRepeat > 0) {
				maxRepeat--;
				// try-with-resources opens a new file stream for each attempt, so a retry reads
				// the file again from its first byte.
				try (FileInputStream fileInputStream = new FileInputStream(resultFile)) {
					// The cast requires an https URL. An http URL produces ClassCastException,
					// which is not an SSLException, so the loop ends at once with no retry.
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					connection.setRequestMethod("PUT");
					connection.setRequestProperty("Content-Type", "multipart/form-data");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					OutputStream outputStream = connection.getOutputStream();
					// The raw file bytes are copied into the PUT body. Requesting the output
					// stream is what opens the connection.
					IOUtils.copy(fileInputStream, outputStream);
					fileInputStream.close();
					outputStream.close();
					// For an error status, HttpURLConnection usually throws IOException from
					// getInputStream before the check below runs. That exception is not an
					// SSLException, so it also ends the loop without a retry.
					InputStream inputStream = connection.getInputStream();

					// Only 200 counts as success here. Another 2xx status such as 201 is treated
					// as a failure.
					if (connection.getResponseCode() != HttpStatus.SC_OK) {
						throw new ZalteLixException("Error uploading result File.");
			    	}
				    // The loop ends only after a 200 has been confirmed.
				    repeatRequest = false;
				    inputStream.close();
				} catch (SSLException ex) {
				    // A failed attempt is retried at once, with no delay, and the remaining count
				    // is printed to the console only, not to the build log.
				    System.out.println(ex.toString()+" : attempts remaining (" +(maxRepeat)+")");
				    repeatRequest = true;
				    if(maxRepeat == 0) {
				    	throw new ZalteLixException("Could not upload result file. Please try again after sometime...");
				    }
				}
		    }
		    // This point is reached only after a successful PUT, because the third SSL failure
		    // throws inside the loop.
		    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result(s) have been published to ZalteLix for JIRA successfully");
		    System.out.println(pluginName + " : Result(s) have been published to ZalteLix for JIRA successfully");
		    return;
		} catch (Exception e) {
		    // The caught exception is logged with its class and message, then replaced by a fixed
		    // message with no cause attached.
		    System.out.println(pluginName + " : ERROR : " + e);
		    bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "ERROR : " + e);
		    e.printStackTrace();
		    throw new ZalteLixException("Error uploading result file(s) to JIRA cloud!");
		}


    }

    /**
     * V4 cloud upload. It sends apiKey as a header, converts the format name to a short code, and
     * builds a JSON body whose "fields" object holds testCycle, testCase and testCaseExecution
     * sub-objects. The first reply must have status 200 and contain a url. The file is then sent
     * in a single PUT, with no retry, unlike uploadToCloud.
     */
    public synchronized void uploadToCloudV4(String cloudUrl, String apiKey, String formatType, String filePath, boolean attach, boolean isZip,
			boolean matchTestSteps, String testCycleToReuse, String build, String environment, String testcycleSummary,
			String testcycleDescription, String testcyclePriority, String testcycleStatus, String testcycleComponents,
			String testcycleLabels, String testcycleFixVersionId, String testcycleSprintId, String testcycleAssignee,
			String testcycleReporter, String testcycleStartDate, String testcycleEndDate, String testcaseDescription,
			String testcasePrecondition, String testcasePriority, String testcaseStatus, String testcaseComponents,
			String testcaseLabels, String testcaseFixVersionId, String testcaseSprintId, String testcaseAssignee,
			String testcaseReporter, String testcaseEstimatedTime, String testcycleCustomFields, String testcaseCustomFields,
			String pluginName, BuildLogger bambooBuildLogger, String testCycleFolderId, String testCaseFolderId,
			String testCaseExecutionComment, String testCaseExecutionActualTime, String testCaseExecutionAssignee,
			String testCaseExecutionCustomFields, String testCaseExecutionPlannedDate,
			Integer automationHierarchy, Boolean appendTestName)
					throws ParseException, IOException, ZalteLixException {

		try {
			System.out.println(pluginName + " : Uploading file '" + filePath + "' to JIRA cloud...");
			bambooBuildLogger.addBuildLogEntry(pluginName + " : File Path : " + filePath);

			CloseableHttpResponse response = null;
			CloseableHttpClient httpClient = HttpClients.createDefault();
			HttpPost post = new HttpPost(cloudUrl);
			System.out.println(pluginName + " : Using cloud URL : " + "'" + cloudUrl + "'");
			// Unlike uploadToCloud, the cloud URL is also written to the build log, not only to
			// the console.
			bambooBuildLogger.addBuildLogEntry(pluginName + " : Using cloud URL : " + cloudUrl);

			post.addHeader("Content-Type", "application/json");
			post.addHeader("Accept", "application/json");
			// The key is sent as a request header, and it is not repeated in the JSON body.
			post.addHeader("apiKey", apiKey);

			JSONObject reqJson = new JSONObject();

			// The format name is converted to a short code by exact, case-sensitive matching. For
			// example, "testng/xml" becomes "testng". Any other value, such as "JUnit/XML", leaves
			// the code "" and that is still sent. A null formatType throws NullPointerException at
			// the first equals call and ends in the generic error.
			String format = "";
			if (formatType.equals("junit/xml")) {
				format = "junit";
			}
			if (formatType.equals("testng/xml")) {
				format = "testng";
			}
			if (formatType.equals("cucumber/json")) {
				format = "cucumber";
			}
			if (formatType.equals("qaf/json")) {
				format = "qaf";
			}
			if (formatType.equals("hpuft/xml")) {
				format = "hpuft";
			}
			if (formatType.equals("specflow/json")) {
				format = "specflow";
			}

			reqJson.put("format", format);
			// isZip, attachFile and matchTestSteps are always stored as JSON booleans, even when
			// false. The older methods leave a false attachFile out.
			reqJson.put("isZip", isZip);
			if(isZip) {
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result file is a Zip archive");
				System.out.println(pluginName + " : " + "Result file is a Zip archive");
			}
			reqJson.put("attachFile", attach);
			reqJson.put("matchTestSteps", matchTestSteps);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Match Test Steps for Cloud : " + matchTestSteps);
			System.out.println(pluginName + " : Match Test Steps for Cloud : " + matchTestSteps);
			
			// The check uses the original formatType, so these two options are sent only for
			// "junit/xml" or "testng/xml". Null values are skipped even then.
			if (formatType.equals("junit/xml") || formatType.equals("testng/xml")) {
				if (automationHierarchy != null) {
					reqJson.put("automationHierarchy", automationHierarchy);
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Automation Hierarchy : " + automationHierarchy);
					System.out.println(pluginName + " : Automation Hierarchy : " + automationHierarchy);
				}
				if (appendTestName != null) {
					reqJson.put("appendTestName", appendTestName);
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Append Test Name : " + appendTestName);
					System.out.println(pluginName + " : Append Test Name : " + appendTestName);
				}
			}
			
			// A non-empty value is sent as given. This method does not check whether that test
			// cycle exists.
			if (testCycleToReuse != null && !testCycleToReuse.isEmpty()) {
				reqJson.put("testCycleToReuse", testCycleToReuse);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle To Reuse : " + testCycleToReuse);
				System.out.println(pluginName + " : Test Cycle To Reuse : " + testCycleToReuse);
			}

			// build and environment sit at the top level of the request, beside format, not inside
			// "fields".
			if (build != null && !build.isEmpty()) {
				reqJson.put("build", build);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Build : " + build);
				System.out.println(pluginName + " : Build : " + build);
			}
			if (environment != null && !environment.isEmpty()) {
				reqJson.put("environment", environment);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Environment : " + environment);
				System.out.println(pluginName + " : Environment : " + environment);
			}
			

			// All three sub-objects are attached under "fields" below even when empty, so the
			// request always contains the three keys, possibly as {}.
			JSONObject fieldJson = new JSONObject();
			JSONObject testcycleJson = new JSONObject();
			JSONObject testcaseJson = new JSONObject();
			JSONObject testCaseExecutionJson = new JSONObject();

			if (testcycleSummary != null && !testcycleSummary.isEmpty()) {
				// Each test-cycle option uses the null-or-empty rule, so a whitespace-only summary
				// is still sent.
				testcycleJson.put("summary", testcycleSummary);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Summary : " + testcycleSummary);
				System.out.println(pluginName + " : Test Cycle Summary : " + testcycleSummary);
			}
			if (testcycleDescription != null && !testcycleDescription.isEmpty()) {
				testcycleJson.put("description", testcycleDescription);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Description : " + testcycleDescription);
				System.out.println(pluginName + " : Test Cycle Description : " + testcycleDescription);
			}
			if (testCycleFolderId != null && !testCycleFolderId.isEmpty()) {
				// The cloud variant identifies folders by id under "folderId". uploadToServerV4
				// sends a "folderPath" instead.
				testcycleJson.put("folderId", testCycleFolderId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Folder Id : " + testCycleFolderId);
				System.out.println(pluginName + " : Test Cycle Folder Id : " + testCycleFolderId);
			}
			if (testcyclePriority != null && !testcyclePriority.isEmpty()) {
				testcycleJson.put("priority", testcyclePriority);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Priority : " + testcyclePriority);
				System.out.println(pluginName + " : Test Cycle Priority : " + testcyclePriority);
			}
			if (testcycleStatus != null && !testcycleStatus.isEmpty()) {
				testcycleJson.put("status", testcycleStatus);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Status : " + testcycleStatus);
				System.out.println(pluginName + " : Test Cycle Status : " + testcycleStatus);
			}

			if (testcycleComponents != null && !testcycleComponents.isEmpty()) {
				// The comma-separated list becomes a JSON array of trimmed items. For example,
				// "ui, api ,db" becomes ["ui","api","db"]. String.split drops trailing empty
				// items, so "ui," gives ["ui"], but "ui,,api" keeps an empty "" in the middle.
				String[] arr = testcycleComponents.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcycleJson.put("components", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Components : " + testcycleComponents);
				System.out.println(pluginName + " : Test Cycle Components : " + testcycleComponents);
			}

			if (testcycleLabels != null && !testcycleLabels.isEmpty()) {
				// Labels use the same split-and-trim conversion as components and produce a JSON
				// array.
				String[] arr = testcycleLabels.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcycleJson.put("labels", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Labels : " + testcycleLabels);
				System.out.println(pluginName + " : Test Cycle Labels : " + testcycleLabels);
			}
			if (testcycleFixVersionId != null && !testcycleFixVersionId.isEmpty()) {
				// Ids and sprint ids are sent as JSON strings, not numbers, exactly as given.
				testcycleJson.put("fixVersionId", testcycleFixVersionId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Fix VersionId : " + testcycleFixVersionId);
				System.out.println(pluginName + " : Test Cycle Fix VersionId : " + testcycleFixVersionId);
			}
			if (testcycleSprintId != null && !testcycleSprintId.isEmpty()) {

				testcycleJson.put("sprintId", testcycleSprintId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle SprintId : " + testcycleSprintId);
				System.out.println(pluginName + " : Test Cycle SprintId : " + testcycleSprintId);
			}
			if (testcycleAssignee != null && !testcycleAssignee.isEmpty()) {
				testcycleJson.put("assignee", testcycleAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Assignee : " + testcycleAssignee);
				System.out.println(pluginName + " : Test Cycle Assignee : " + testcycleAssignee);
			}
			if (testcycleReporter != null && !testcycleReporter.isEmpty()) {
				testcycleJson.put("reporter", testcycleReporter);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Reporter : " + testcycleReporter);
				System.out.println(pluginName + " : Test Cycle Reporter : " + testcycleReporter);
			}
			if (testcycleStartDate != null && !testcycleStartDate.isEmpty()) {
				// The dates are forwarded as given, with no parsing or format check here.
				testcycleJson.put("plannedStartDate", testcycleStartDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Planned Start Date : " + testcycleStartDate);
				System.out.println(pluginName + " : Test Cycle Planned Start Date : " + testcycleStartDate);
			}
			if (testcycleEndDate != null && !testcycleEndDate.isEmpty()) {
				testcycleJson.put("plannedEndDate", testcycleEndDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Planned End Date : " + testcycleEndDate);
				System.out.println(pluginName + " : Test Cycle Planned End Date : " + testcycleEndDate);
			}
			if (testcycleCustomFields != null && !testcycleCustomFields.isEmpty()) {
				// The custom-field text must be a JSON array. Malformed text throws
				// ParseException, and a JSON object makes the cast throw ClassCastException.
				// Either one ends in the generic error before any request is sent.
				JSONParser parser = new JSONParser();
				JSONArray testcycleCustomFieldsJson = (JSONArray) parser.parse(testcycleCustomFields);
				testcycleJson.put("customFields", testcycleCustomFieldsJson);
				// The build log gets the parsed array while the console gets the original text, so
				// the two lines can differ in spacing and key order.
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Custom Fields : " + testcycleCustomFieldsJson);
				System.out.println(pluginName + " : Test Cycle Custom Fields : " + testcycleCustomFields);
			}

			if (testcaseDescription != null && !testcaseDescription.isEmpty()) {
				// Test-case options go into their own sub-object, so the same key, such as
				// "description", can appear for both the cycle and the case.
				testcaseJson.put("description", testcaseDescription);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Description : " + testcaseDescription);
				System.out.println(pluginName + " : Test Case Description : " + testcaseDescription);
			}
			if (testcasePrecondition != null && !testcasePrecondition.isEmpty()) {
				testcaseJson.put("precondition", testcasePrecondition);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Precondition : " + testcasePrecondition);
				System.out.println(pluginName + " : Test Case Precondition : " + testcasePrecondition);
			}
			if (testCaseFolderId != null && !testCaseFolderId.isEmpty()) {
				testcaseJson.put("folderId", testCaseFolderId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Folder Id : " + testCaseFolderId);
				System.out.println(pluginName + " : Test Case Folder Id : " + testCaseFolderId);
			}
			if (testcasePriority != null && !testcasePriority.isEmpty()) {
				testcaseJson.put("priority", testcasePriority);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Priority : " + testcasePriority);
				System.out.println(pluginName + " : Test Case Priority : " + testcasePriority);
			}
			if (testcaseStatus != null && !testcaseStatus.isEmpty()) {
				testcaseJson.put("status", testcaseStatus);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Status : " + testcaseStatus);
				System.out.println(pluginName + " : Test Case Status : " + testcaseStatus);
			}

			if (testcaseComponents != null && !testcaseComponents.isEmpty()) {
				// Test-case components are converted the same way as the cycle's: split on commas
				// and trim each item.
				String[] arr = testcaseComponents.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcaseJson.put("components", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Components : " + testcaseComponents);
				System.out.println(pluginName + " : Test Case Components : " + testcaseComponents);
			}

			if (testcaseLabels != null && !testcaseLabels.isEmpty()) {
				String[] arr = testcaseLabels.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcaseJson.put("labels", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Labels : " + testcaseLabels);
				System.out.println(pluginName + " : Test Case Labels : " + testcaseLabels);
			}
			if (testcaseFixVersionId != null && !testcaseFixVersionId.isEmpty()) {
				testcaseJson.put("fixVersionId", testcaseFixVersionId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Fix VersionId : " + testcaseFixVersionId);
				System.out.println(pluginName + " : Test Case Fix VersionId : " + testcaseFixVersionId);
			}
			if (testcaseSprintId != null && !testcaseSprintId.isEmpty()) {
				testcaseJson.put("sprintId", testcaseSprintId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case SprintId : " + testcaseSprintId);
				System.out.println(pluginName + " : Test Case SprintId : " + testcaseSprintId);
			}
			if (testcaseAssignee != null && !testcaseAssignee.isEmpty()) {
				testcaseJson.put("assignee", testcaseAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Assignee : " + testcaseAssignee);
				System.out.println(pluginName + " : Test Case Assignee : " + testcaseAssignee);
			}
			if (testcaseReporter != null && !testcaseReporter.isEmpty()) {
				testcaseJson.put("reporter", testcaseReporter);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Reporter : " + testcaseReporter);
				System.out.println(pluginName + " : Test Case Reporter : " + testcaseReporter);
			}

			if (testcaseEstimatedTime != null && !testcaseEstimatedTime.isEmpty()) {
				// The estimated time is sent as a string, not converted to a number.
				testcaseJson.put("estimatedTime", testcaseEstimatedTime);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Estimated Time : " + testcaseEstimatedTime);
				System.out.println(pluginName + " : Test Case Estimated Time : " + testcaseEstimatedTime);
			}

			if (testcaseCustomFields != null && !testcaseCustomFields.isEmpty()) {
				JSONParser parser = new JSONParser();
				// Test-case custom fields must also parse as a JSON array, or the upload stops
				// here.
				JSONArray testcaseCustomFieldsJson = (JSONArray) parser.parse(testcaseCustomFields);
				testcaseJson.put("customFields", testcaseCustomFieldsJson);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Custom Fields : " + testcaseCustomFieldsJson);
				System.out.println(pluginName + " : Test Case Custom Fields : " + testcaseCustomFields);
			}

			if (testCaseExecutionComment != null && !testCaseExecutionComment.isEmpty()) {
				// The execution options fill the third sub-object, under the same null-or-empty
				// rule.
				testCaseExecutionJson.put("comment", testCaseExecutionComment);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Comment : " + testCaseExecutionComment);
				System.out.println(pluginName + " : Test Case Execution Comment : " + testCaseExecutionComment);
			}
			if (testCaseExecutionActualTime != null && !testCaseExecutionActualTime.isEmpty()) {
				testCaseExecutionJson.put("actualTime", testCaseExecutionActualTime);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Actual Time : " + testCaseExecutionActualTime);
				System.out.println(pluginName + " : Test Case Execution Actual Time : " + testCaseExecutionActualTime);
			}
			if (testCaseExecutionAssignee != null && !testCaseExecutionAssignee.isEmpty()) {
				testCaseExecutionJson.put("assignee", testCaseExecutionAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Assignee : " + testCaseExecutionAssignee);
				System.out.println(pluginName + " : Test Case Execution Assignee : " + testCaseExecutionAssignee);
			}
			if (testCaseExecutionCustomFields != null && !testCaseExecutionCustomFields.isEmpty()) {
				JSONParser parser = new JSONParser();
				// Execution custom fields follow the same array-only parsing rule as the other
				// custom fields.
				JSONArray testCaseExecutionCustomFieldsJson = (JSONArray) parser.parse(testCaseExecutionCustomFields);
				testCaseExecutionJson.put("customFields", testCaseExecutionCustomFieldsJson);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Custom Fields : " + testCaseExecutionCustomFieldsJson);
				System.out.println(pluginName + " : Test Case Execution Custom Fields : " + testCaseExecutionCustomFields);
			}
			if (testCaseExecutionPlannedDate != null && !testCaseExecutionPlannedDate.isEmpty()) {
				// The date is stored under the key "executionPlannedDate", not under the
				// parameter's name.
				testCaseExecutionJson.put("executionPlannedDate", testCaseExecutionPlannedDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Planned Date : " + testCaseExecutionPlannedDate);
				System.out.println(pluginName + " : Test Case Execution Planned Date : " + testCaseExecutionPlannedDate);
			}

			// The sub-objects are attached only after every option has been added.
			fieldJson.put("testCycle", testcycleJson);
			fieldJson.put("testCase", testcaseJson);
			fieldJson.put("testCaseExecution", testCaseExecutionJson);
			reqJson.put("fields", fieldJson);

			// Send signal to jira url
			StringEntity reqJsonEntity = new StringEntity(reqJson.toJSONString(), StandardCharsets.UTF_8);
			// The request entity is printed to the console only. The build log receives no copy.
			System.out.println(pluginName + " : RequestJSON : " + reqJsonEntity);

			post.setEntity(reqJsonEntity);

			response = httpClient.execute(post);
			// The status is read before the body is consumed. Any status other than 200 then
			// throws, with the raw body text in the message.
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity);
			response.close();
			// The client and response are closed before the status check, so they are released on
			// the error path too.
			httpClient.close();
			if (statusCode != HttpStatus.SC_OK) {
				throw new ZalteLixException("Error uploading result(s) to JIRA cloud. " + content);
			}

			// check response
			JSONParser parser = new JSONParser();
			JSONObject responseJson = (JSONObject) parser.parse(content);
			// The url key must be present and must not be JSON null. Otherwise the whole reply is
			// put into the message.
			if (responseJson.get("url") == null) {
				throw new ZalteLixException("Error uploading result(s) to JIRA cloud. " + responseJson.toJSONString());
			}

			// upload results file
			File resultFile = new File(filePath);
			String fileUploadUrl = (String) responseJson.get("url");
			URL url = new URL(fileUploadUrl);
			// A single attempt is made. An SSLException here is not retried, unlike in
			// uploadToCloud.
			FileInputStream fileInputStream = new FileInputStream(resultFile);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "multipart/form-data");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Requesting the output stream opens the connection, and the file bytes are then
			// copied into the PUT body.
			OutputStream outputStream = connection.getOutputStream();
			IOUtils.copy(fileInputStream, outputStream);
			fileInputStream.close();
			outputStream.close();
			// As in uploadToCloud, an error status usually throws IOException here before the 200
			// check below is reached.
			InputStream inputStream = connection.getInputStream();

			// Only 200 is accepted from the file PUT.
			if (connection.getResponseCode() != HttpStatus.SC_OK) {
				throw new ZalteLixException("Error uploading result File.");
			}
			inputStream.close();
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result(s) have been published to ZalteLix for JIRA successfully");
			System.out.println(pluginName + " : Result(s) have been published to ZalteLix for JIRA successfully");
			return;
		} catch (Exception e) {
			// All errors from either step are logged here and replaced by the generic cloud error,
			// with no cause attached.
			System.out.println(pluginName + " : ERROR : " + e);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "ERROR : " + e);
			e.printStackTrace();
			throw new ZalteLixException("Error uploading result file(s) to JIRA cloud!");
		}

	}

	/**
	 * Two-step V4 server upload. A JSON import request returns a URL. The file is then POSTed
	 * there as multipart with the same credentials, and 204 is expected. Failures in that second
	 * step are logged and end in the generic error too.
	 */
	public synchronized void uploadToServerV4(String serverUrl, String apiKey, String serverUsername, String serverPassword,
			String personalAccessToken, String formatType, String filePath, boolean attach, boolean isZip, boolean matchTestSteps,
			String testCycleToReuse, String build, String environment, String testcycleSummary, String testcycleDescription,
			String testcyclePriority, String testcycleStatus, String testcycleComponents, String testcycleLabels,
			String testcycleFixVersionId, String testcycleSprintId, String testcycleAssignee, String testcycleReporter,
			String testcycleStartDate, String testcycleEndDate, String testcaseDescription, String testcasePrecondition,
			String testcasePriority, String testcaseStatus, String testcaseComponents, String testcaseLabels,
			String testcaseFixVersionId, String testcaseSprintId, String testcaseAssignee,
			String testcaseReporter, String testcaseEstimatedTime, String testcycleCustomFields, String testcaseCustomFields,
			String pluginName, BuildLogger bambooBuildLogger, String testCycleFolderPath, String testCaseFolderPath,
			String testCaseExecutionComment, String testCaseExecutionActualTime, String testCaseExecutionAssignee,
			String testCaseExecutionCustomFields, String testCaseExecutionPlannedDate,Integer automationHierarchy,
				Boolean appendTestName)
					throws ParseException, IOException, ZalteLixException {
		if (serverUrl != null && serverUrl.length() > 0 && serverUrl.charAt(serverUrl.length() - 1) == '/') {  
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);  
		}

		try {
			// log to console
			System.out.println(pluginName + " : Uploading file '" + filePath + "' to JIRA Server...");

			// log to Bamboo
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "JIRA URL : " + serverUrl);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "File Path : " + filePath);

			CloseableHttpResponse response = null;
			CloseableHttpClient httpClient = HttpClients.createDefault();
			// The V4 server import path differs from the one used by uploadToServer.
			HttpPost post = new HttpPost(serverUrl + "/rest/qtm4j/automation/latest/importresult");
			System.out.println(pluginName + " : Using Server URL : " + "'" + serverUrl + "/rest/qtm4j/automation/latest/importresult'");

			post.addHeader("Content-Type", "application/json");
			post.addHeader("Accept", "application/json");
			// The API key header and an Authorization header are both sent with this request.
			post.addHeader("apiKey", apiKey);

			// include bearer or basic authentication info
			if (StringUtils.isNotBlank(personalAccessToken)) {
				String bearerToken = "Bearer " + personalAccessToken;
				post.addHeader("Authorization", bearerToken);
			}
			else {
				String toEncode = serverUsername + ":" + serverPassword;
				byte[] message = toEncode.getBytes("UTF-8");
				String encoded = DatatypeConverter.printBase64Binary(message);
				String basicAuth = "Basic " + encoded;
				post.addHeader("Authorization", basicAuth);
			}

			JSONObject reqJson = new JSONObject();

			// The same exact-match conversion as uploadToCloudV4 maps the format name to a short
			// code. An unknown name sends "".
			String format = "";
			if (formatType.equals("junit/xml")) {
				format = "junit";
			}
			if (formatType.equals("testng/xml")) {
				format = "testng";
			}
			if (formatType.equals("cucumber/json")) {
				format = "cucumber";
			}
			if (formatType.equals("qaf/json")) {
				format = "qaf";
			}
			if (formatType.equals("hpuft/xml")) {
				format = "hpuft";
			}
			if (formatType.equals("specflow/json")) {
				format = "specflow";
			}

			reqJson.put("format", format);
			// The flags are always stored as JSON booleans, so false values are sent explicitly.
			reqJson.put("isZip", isZip);
			if(isZip) {
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result file is a Zip archive");
				System.out.println(pluginName + " : " + "Result file is a Zip archive");
			}
			reqJson.put("attachFile", attach);
			reqJson.put("matchTestSteps", matchTestSteps);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Match Test Steps for Server : " + matchTestSteps);
			System.out.println(pluginName + " : Match Test Steps for Server : " + matchTestSteps);
			
			// automationHierarchy and appendTestName are sent only for JUnit or TestNG XML, judged
			// by the original formatType.
			if (formatType.equals("junit/xml") || formatType.equals("testng/xml")) {
				if (automationHierarchy != null) {
					reqJson.put("automationHierarchy", automationHierarchy);
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Automation Hierarchy : " + automationHierarchy);
					System.out.println(pluginName + " : Automation Hierarchy : " + automationHierarchy);
				}
				if (appendTestName != null) {
					reqJson.put("appendTestName", appendTestName);
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Append Test Name : " + appendTestName);
					System.out.println(pluginName + " : Append Test Name : " + appendTestName);
				}
			}

			// The top-level options follow the null-or-empty rule and are stored as JSON strings.
			if (testCycleToReuse != null && !testCycleToReuse.isEmpty()) {
				reqJson.put("testCycleToReuse", testCycleToReuse);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle To Reuse : " + testCycleToReuse);
				System.out.println(pluginName + " : Test Cycle To Reuse : " + testCycleToReuse);
			}

			if (build != null && !build.isEmpty()) {
				reqJson.put("build", build);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Build : " + build);
				System.out.println(pluginName + " : Build : " + build);
			}
			if (environment != null && !environment.isEmpty()) {
				reqJson.put("environment", environment);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Environment : " + environment);
				System.out.println(pluginName + " : Environment : " + environment);
			}

			JSONObject fieldJson = new JSONObject();
			JSONObject testcycleJson = new JSONObject();
			JSONObject testcaseJson = new JSONObject();
			JSONObject testCaseExecutionJson = new JSONObject();

			if (testcycleSummary != null && !testcycleSummary.isEmpty()) {
				testcycleJson.put("summary", testcycleSummary);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Summary : " + testcycleSummary);
				System.out.println(pluginName + " : Test Cycle Summary : " + testcycleSummary);
			}
			if (testcycleDescription != null && !testcycleDescription.isEmpty()) {
				testcycleJson.put("description", testcycleDescription);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Description : " + testcycleDescription);
				System.out.println(pluginName + " : Test Cycle Description : " + testcycleDescription);
			}
			// The server variant places folders by path under "folderPath", where the cloud
			// variant sends an id.
			if (testCycleFolderPath != null && !testCycleFolderPath.isEmpty()) {
				testcycleJson.put("folderPath", testCycleFolderPath);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Folder Path : " + testCycleFolderPath);
				System.out.println(pluginName + " : Test Cycle Folder Path : " + testCycleFolderPath);
			}
			if (testcyclePriority != null && !testcyclePriority.isEmpty()) {
				testcycleJson.put("priority", testcyclePriority);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Priority : " + testcyclePriority);
				System.out.println(pluginName + " : Test Cycle Priority : " + testcyclePriority);
			}
			if (testcycleStatus != null && !testcycleStatus.isEmpty()) {
				testcycleJson.put("status", testcycleStatus);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Status : " + testcycleStatus);
				System.out.println(pluginName + " : Test Cycle Status : " + testcycleStatus);
			}

			if (testcycleComponents != null && !testcycleComponents.isEmpty()) {
				// The comma list is split and trimmed into a JSON array, exactly as in
				// uploadToCloudV4.
				String[] arr = testcycleComponents.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcycleJson.put("components", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Components : " + testcycleComponents);
				System.out.println(pluginName + " : Test Cycle Components : " + testcycleComponents);
			}

			if (testcycleLabels != null && !testcycleLabels.isEmpty()) {
				String[] arr = testcycleLabels.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcycleJson.put("labels", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Labels : " + testcycleLabels);
				System.out.println(pluginName + " : Test Cycle Labels : " + testcycleLabels);
			}
			if (testcycleFixVersionId != null && !testcycleFixVersionId.isEmpty()) {
				testcycleJson.put("fixVersionId", testcycleFixVersionId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Fix VersionId : " + testcycleFixVersionId);
				System.out.println(pluginName + " : Test Cycle Fix VersionId : " + testcycleFixVersionId);
			}
			if (testcycleSprintId != null && !testcycleSprintId.isEmpty()) {

				testcycleJson.put("sprintId", testcycleSprintId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle SprintId : " + testcycleSprintId);
				System.out.println(pluginName + " : Test Cycle SprintId : " + testcycleSprintId);
			}
			if (testcycleAssignee != null && !testcycleAssignee.isEmpty()) {
				testcycleJson.put("assignee", testcycleAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Assignee : " + testcycleAssignee);
				System.out.println(pluginName + " : Test Cycle Assignee : " + testcycleAssignee);
			}
			if (testcycleReporter != null && !testcycleReporter.isEmpty()) {
				testcycleJson.put("reporter", testcycleReporter);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Reporter : " + testcycleReporter);
				System.out.println(pluginName + " : Test Cycle Reporter : " + testcycleReporter);
			}
			if (testcycleStartDate != null && !testcycleStartDate.isEmpty()) {
				testcycleJson.put("plannedStartDate", testcycleStartDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Planned Start Date : " + testcycleStartDate);
				System.out.println(pluginName + " : Test Cycle Planned Start Date : " + testcycleStartDate);
			}
			if (testcycleEndDate != null && !testcycleEndDate.isEmpty()) {
				testcycleJson.put("plannedEndDate", testcycleEndDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Planned End Date : " + testcycleEndDate);
				System.out.println(pluginName + " : Test Cycle Planned End Date : " + testcycleEndDate);
			}
			if (testcycleCustomFields != null && !testcycleCustomFields.isEmpty()) {
				JSONParser parser = new JSONParser();
				// The custom-field text must be a JSON array. Anything else stops the upload
				// before the request is sent.
				JSONArray testcycleCustomFieldsJson = (JSONArray) parser.parse(testcycleCustomFields);
				testcycleJson.put("customFields", testcycleCustomFieldsJson);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Cycle Custom Fields : " + testcycleCustomFieldsJson);
				System.out.println(pluginName + " : Test Cycle Custom Fields : " + testcycleCustomFields);
			}

			if (testcaseDescription != null && !testcaseDescription.isEmpty()) {
				testcaseJson.put("description", testcaseDescription);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Description : " + testcaseDescription);
				System.out.println(pluginName + " : Test Case Description : " + testcaseDescription);
			}
			if (testcasePrecondition != null && !testcasePrecondition.isEmpty()) {
				testcaseJson.put("precondition", testcasePrecondition);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Precondition : " + testcasePrecondition);
				System.out.println(pluginName + " : Test Case Precondition : " + testcasePrecondition);
			}
			if (testCaseFolderPath != null && !testCaseFolderPath.isEmpty()) {
				// The test-case folder is also given as a path.
				testcaseJson.put("folderPath", testCaseFolderPath);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Folder Path : " + testCaseFolderPath);
				System.out.println(pluginName + " : Test Case Folder Path : " + testCaseFolderPath);
			}
			if (testcasePriority != null && !testcasePriority.isEmpty()) {
				testcaseJson.put("priority", testcasePriority);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Priority : " + testcasePriority);
				System.out.println(pluginName + " : Test Case Priority : " + testcasePriority);
			}
			if (testcaseStatus != null && !testcaseStatus.isEmpty()) {
				testcaseJson.put("status", testcaseStatus);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Status : " + testcaseStatus);
				System.out.println(pluginName + " : Test Case Status : " + testcaseStatus);
			}

			if (testcaseComponents != null && !testcaseComponents.isEmpty()) {
				String[] arr = testcaseComponents.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcaseJson.put("components", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Components : " + testcaseComponents);
				System.out.println(pluginName + " : Test Case Components : " + testcaseComponents);
			}

			if (testcaseLabels != null && !testcaseLabels.isEmpty()) {
				String[] arr = testcaseLabels.split(",");

				ArrayList<String> jsArray = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					jsArray.add(arr[i].trim());
				}
				testcaseJson.put("labels", jsArray);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Labels : " + testcaseLabels);
				System.out.println(pluginName + " : Test Case Labels : " + testcaseLabels);
			}
			if (testcaseFixVersionId != null && !testcaseFixVersionId.isEmpty()) {
				testcaseJson.put("fixVersionId", testcaseFixVersionId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Fix VersionId : " + testcaseFixVersionId);
				System.out.println(pluginName + " : Test Case Fix VersionId : " + testcaseFixVersionId);
			}
			if (testcaseSprintId != null && !testcaseSprintId.isEmpty()) {
				testcaseJson.put("sprintId", testcaseSprintId);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case SprintId : " + testcaseSprintId);
				System.out.println(pluginName + " : Test Case SprintId : " + testcaseSprintId);
			}
			if (testcaseAssignee != null && !testcaseAssignee.isEmpty()) {
				testcaseJson.put("assignee", testcaseAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Assignee : " + testcaseAssignee);
				System.out.println(pluginName + " : Test Case Assignee : " + testcaseAssignee);
			}
			if (testcaseReporter != null && !testcaseReporter.isEmpty()) {
				testcaseJson.put("reporter", testcaseReporter);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Reporter : " + testcaseReporter);
				System.out.println(pluginName + " : Test Case Reporter : " + testcaseReporter);
			}

			if (testcaseEstimatedTime != null && !testcaseEstimatedTime.isEmpty()) {
				testcaseJson.put("estimatedTime", testcaseEstimatedTime);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Estimated Time : " + testcaseEstimatedTime);
				System.out.println(pluginName + " : Test Case Estimated Time : " + testcaseEstimatedTime);
			}

			if (testcaseCustomFields != null && !testcaseCustomFields.isEmpty()) {
				JSONParser parser = new JSONParser();
				JSONArray testcaseCustomFieldsJson = (JSONArray) parser.parse(testcaseCustomFields);
				testcaseJson.put("customFields", testcaseCustomFieldsJson);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Custom Fields : " + testcaseCustomFieldsJson);
				System.out.println(pluginName + " : Test Case Custom Fields : " + testcaseCustomFields);
			}

			if (testCaseExecutionComment != null && !testCaseExecutionComment.isEmpty()) {
				testCaseExecutionJson.put("comment", testCaseExecutionComment);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Comment : " + testCaseExecutionComment);
				System.out.println(pluginName + " : Test Case Execution Comment : " + testCaseExecutionComment);
			}
			if (testCaseExecutionActualTime != null && !testCaseExecutionActualTime.isEmpty()) {
				testCaseExecutionJson.put("actualTime", testCaseExecutionActualTime);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Actual Time : " + testCaseExecutionActualTime);
				System.out.println(pluginName + " : Test Case Execution Actual Time : " + testCaseExecutionActualTime);
			}
			if (testCaseExecutionAssignee != null && !testCaseExecutionAssignee.isEmpty()) {
				testCaseExecutionJson.put("assignee", testCaseExecutionAssignee);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Assignee : " + testCaseExecutionAssignee);
				System.out.println(pluginName + " : Test Case Execution Assignee : " + testCaseExecutionAssignee);
			}
			if (testCaseExecutionCustomFields != null && !testCaseExecutionCustomFields.isEmpty()) {
				JSONParser parser = new JSONParser();
				JSONArray testCaseExecutionCustomFieldsJson = (JSONArray) parser.parse(testCaseExecutionCustomFields);
				testCaseExecutionJson.put("customFields", testCaseExecutionCustomFieldsJson);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Custom Fields : " + testCaseExecutionCustomFieldsJson);
				System.out.println(pluginName + " : Test Case Execution Custom Fields : " + testCaseExecutionCustomFields);
			}
			if (testCaseExecutionPlannedDate != null && !testCaseExecutionPlannedDate.isEmpty()) {
				testCaseExecutionJson.put("executionPlannedDate", testCaseExecutionPlannedDate);
				bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Test Case Execution Planned Date : " + testCaseExecutionPlannedDate);
				System.out.println(pluginName + " : Test Case Execution Planned Date : " + testCaseExecutionPlannedDate);
			}

			// All three sub-objects are always present under "fields", even when empty.
			fieldJson.put("testCycle", testcycleJson);
			fieldJson.put("testCase", testcaseJson);
			fieldJson.put("testCaseExecution",testCaseExecutionJson);
			reqJson.put("fields", fieldJson);

			// Send signal to jira url
			StringEntity reqJsonEntity = new StringEntity(reqJson.toJSONString(), StandardCharsets.UTF_8);
			// The request entity is printed to the console only.
			System.out.println(pluginName + " : RequestJSON : " + reqJsonEntity);
			post.setEntity(reqJsonEntity);

			response = httpClient.execute(post);
			// The status is read before the body is consumed. The client is then closed before the
			// check, so it is released on both outcomes.
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity);
			response.close();
			httpClient.close();
			// Only 200 is accepted from the import request, and the body text is included in the
			// failure message.
			if (statusCode != HttpStatus.SC_OK) {
				throw new ZalteLixException("Error uploading result(s) to JIRA Server. " + content);
			}

			// check response
			JSONParser parser = new JSONParser();
			JSONObject responseJson = (JSONObject) parser.parse(content);
			// The returned url is needed for the second step. If it is missing, the full reply
			// goes into the exception message.
			if (responseJson.get("url") == null) {
				throw new ZalteLixException("Error uploading result(s) to JIRA Server. " + responseJson.toJSONString());
			}
			//Upload Test Result file
			String fileUploadUrl = (String) responseJson.get("url");
			// The second step uses a fresh client, because the first was already closed. The
			// finally below closes it whether the upload succeeds or fails.
			CloseableHttpClient uploadClient = HttpClients.createDefault();
			try {
				HttpPost uploadPost = new HttpPost(fileUploadUrl);

				// HTTP header names are not case-sensitive, so "apikey" here reaches the server
				// the same way as the "apiKey" header sent above.
				uploadPost.addHeader("apikey",apiKey);
				// include bearer or basic authentication info
				if (StringUtils.isNotBlank(personalAccessToken)) {
					String bearerToken = "Bearer " + personalAccessToken;
					uploadPost.addHeader("Authorization", bearerToken);
				}
				else {
					String toEncode = serverUsername + ":" + serverPassword;
					byte[] message = toEncode.getBytes("UTF-8");
					String encoded = DatatypeConverter.printBase64Binary(message);
					String basicAuth = "Basic " + encoded;
					uploadPost.addHeader("Authorization", basicAuth);
				}

				// FileBody reads the file when the request is sent, so a missing file fails during
				// execute rather than here.
				FileBody fileBody = new FileBody(new File(filePath));

				// The file is the only multipart part, named "file". No options are repeated in
				// this step.
				HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("file", fileBody).build();

				uploadPost.setEntity(reqEntity);
				CloseableHttpResponse uploadResponse = uploadClient.execute(uploadPost);
				try {
					int responseCode = uploadResponse.getStatusLine().getStatusCode();
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "File upload status code : "+ uploadResponse.getStatusLine().getStatusCode());

					// This step expects 204 No Content. A 200 reply is treated as a failure here.
					if (responseCode != HttpStatus.SC_NO_CONTENT) {
						throw new ZalteLixException("Error uploading result File.");
					}

					bambooBuildLogger.addBuildLogEntry(pluginName + "File uploaded successfully.");
					bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "Result(s) have been published to ZalteLix for JIRA successfully");
					System.out.println(pluginName + " : Result(s) have been published to ZalteLix for JIRA successfully");
				} finally {
					// The response is closed whether or not the status check throws.
					uploadResponse.close();
				}
			} catch (Exception e) {
				// Every failure of the result-file upload, including the non-204 ZalteLixException
				// above, is logged here and passed on, so the outer catch below fails the upload.
				bambooBuildLogger.addBuildLogEntry(pluginName + "ERROR - Upload file : " + e.getMessage());
				// The original exception is thrown again unchanged, so the outer catch logs it and
				// replaces it.
				throw e;
			} finally {
				// The upload client is closed after its response, on success and on failure.
				uploadClient.close();
			}
		} catch (Exception e) {
			// Failures from the import request, the file upload or the client closes all arrive
			// here and are reported with one fixed server error message.
			System.out.println(pluginName + " : ERROR : " + e);
			bambooBuildLogger.addBuildLogEntry(pluginName + " : " + "ERROR : " + e);
			e.printStackTrace();
			throw new ZalteLixException("Error uploading result file(s) to JIRA Server!");
		}
	}

}
