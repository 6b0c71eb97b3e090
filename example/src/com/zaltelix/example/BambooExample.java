// The example that does Bamboo's part, and no more: it loads a task of the plug-in the way Bamboo
// does, fills its form, saves it and runs the task once. Bamboo itself is not rebuilt.
package com.zaltelix.example;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: BambooExample &lt;task key&gt; &lt;form file&gt; &lt;working directory&gt; &lt;build number&gt;. The form
 * file has a field=value line for each field a person fills in the task's form.
 */
public class BambooExample {

	private static final Pattern FIELD = Pattern.compile("\\[@ww\\.(\\w+) name=\"(\\w+)\"");

	public static void main(String[] args) throws Exception {
		// Exits with 2 on a wrong argument count, which keeps it apart from the 0 and 1 that the
		// run's outcome gives.
		if (args.length != 4) {
			System.err.println("usage: BambooExample <task key> <form file> <working directory> <build number>");
			System.exit(2);
		}
		Map<String, String> filledIn = new LinkedHashMap<>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			// Only a '#' in the first column marks a comment, because the line is not trimmed
			// before this check. The split is at the first '=', so "key=a=b" gives the field key
			// with the value a=b. A field given twice keeps its last line.
			if (line.contains("=") && !line.startsWith("#")) {
				filledIn.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		TaskResult result = run(args[0], filledIn, new File(args[2]), Integer.parseInt(args[3]), new BuildLogger());
		// Exits with 0 only for a SUCCESS state. A form that failed validation (null result) and
		// any other state both give 1.
		System.exit(result != null && result.getTaskState() == TaskState.SUCCESS ? 0 : 1);
	}

	/** Runs the task as Bamboo does; null when the form does not validate. */
	public static TaskResult run(String taskKey, Map<String, String> filledIn, File workingDirectory, int buildNumber,
			BuildLogger buildLogger) throws Exception {
		Element task = taskModule(taskKey);
		AbstractTaskConfigurator configurator = configurator(task);

		// A TreeMap, so the printed context lists its keys sorted.
		Map<String, Object> context = new TreeMap<>();
		configurator.populateContextForCreate(context);
		System.out.println("== Create form context: " + context);

		// Starts from what an untouched form submits, so a field left out of the form file reaches
		// validate as "" or "false" rather than being absent.
		Map<String, String> form = emptyForm(task);
		form.putAll(filledIn);
		ActionParametersMap params = new ActionParametersMap(form);
		ErrorCollection errors = new ErrorCollection();
		configurator.validate(params, errors);
		// Only field errors stop the run; errors added without a field are not looked at here.
		if (!errors.getFieldErrors().isEmpty()) {
			System.out.println("== Form errors: " + errors.getFieldErrors());
			return null;
		}
		// Passes null as the previous definition, as when a task is first created.
		Map<String, String> configuration = configurator.generateTaskConfigMap(params, null);
		System.out.println("== Saved configuration: " + new TreeMap<>(configuration));
		TaskDefinition taskDefinition = new TaskDefinition(configuration);
		// Each populate call gets a fresh map, so each printed context shows only what that one
		// call put in.
		context = new TreeMap<>();
		configurator.populateContextForEdit(context, taskDefinition);
		System.out.println("== Edit form context: " + context);
		// A view context is built only when the module declares a resource named view.
		if (view(task, "view") != null) {
			context = new TreeMap<>();
			configurator.populateContextForView(context, taskDefinition);
			System.out.println("== View context: " + context);
		}

		// The task class comes from the taskType element's class attribute and is built with its
		// no-argument constructor. It sees the configuration only as generateTaskConfigMap saved
		// it.
		TaskType taskType = (TaskType) Class.forName(task.getAttribute("class")).getDeclaredConstructor().newInstance();
		TaskResult result = taskType.execute(new TaskContext(new ConfigurationMap(configuration), buildLogger,
				new BuildContext(buildNumber), workingDirectory));
		System.out.println("== Build log:\n" + String.join("\n", buildLogger.getBuildLog()));
		System.out.println("== Result: " + result.getTaskState());
		return result;
	}

	/** The task's module in atlassian-plugin.xml. */
	public static Element taskModule(String taskKey) throws Exception {
		// The descriptor is read from the class path, and the first taskType whose key matches
		// wins.
		try (InputStream descriptor = resource("atlassian-plugin.xml")) {
			NodeList tasks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
					.getElementsByTagName("taskType");
			for (int t = 0; t < tasks.getLength(); t++) {
				if (((Element) tasks.item(t)).getAttribute("key").equals(taskKey)) {
					return (Element) tasks.item(t);
				}
			}
		}
		throw new IllegalArgumentException("No task '" + taskKey + "' in atlassian-plugin.xml");
	}

	public static AbstractTaskConfigurator configurator(Element task) throws Exception {
		// Uses the first configuration element under the module, whose class needs a no-argument
		// constructor.
		return (AbstractTaskConfigurator) Class.forName(((Element) task.getElementsByTagName("configuration").item(0))
				.getAttribute("class")).getDeclaredConstructor().newInstance();
	}

	/** What the task's edit form sends left as it is: an empty text field as "", an unticked checkbox as "false". */
	public static Map<String, String> emptyForm(Element task) throws Exception {
		Map<String, String> form = new HashMap<>();
		try (InputStream edit = resource(view(task, "edit"))) {
			Matcher field = FIELD.matcher(new String(edit.readAllBytes(), StandardCharsets.UTF_8));
			while (field.find()) {
				form.put(field.group(2), field.group(1).equals("checkbox") ? "false" : "");
			}
		}
		return form;
	}

	private static String view(Element task, String name) {
		NodeList resources = task.getElementsByTagName("resource");
		for (int r = 0; r < resources.getLength(); r++) {
			if (((Element) resources.item(r)).getAttribute("name").equals(name)) {
				return ((Element) resources.item(r)).getAttribute("location");
			}
		}
		// Returns null when the module names no such resource; run relies on this to skip the view
		// context.
		return null;
	}

	private static InputStream resource(String name) {
		return BambooExample.class.getClassLoader().getResourceAsStream(name);
	}
}
