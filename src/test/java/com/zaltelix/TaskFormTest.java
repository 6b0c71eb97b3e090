package com.zaltelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TaskFormTest {

    @Test
    void everyEditFieldIsAKeyItsConfiguratorReadsAndEveryKeyHasAField() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        NodeList tasks;
        try (InputStream descriptor = loader.getResourceAsStream("atlassian-plugin.xml")) {
            tasks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("taskType");
        }
        assertEquals(2, tasks.getLength());
        for (int t = 0; t < tasks.getLength(); t++) {
            Element task = (Element) tasks.item(t);
            AbstractTaskConfigurator configurator = (AbstractTaskConfigurator) Class.forName(((Element) task
                    .getElementsByTagName("configuration").item(0)).getAttribute("class")).getDeclaredConstructor().newInstance();
            String edit = null;
            NodeList resources = task.getElementsByTagName("resource");
            for (int r = 0; r < resources.getLength(); r++) {
                if (((Element) resources.item(r)).getAttribute("name").equals("edit")) {
                    edit = ((Element) resources.item(r)).getAttribute("location");
                }
            }
            Set<String> fields = new TreeSet<>();
            try (InputStream view = loader.getResourceAsStream(edit)) {
                Matcher field = Pattern.compile("\\[@ww\\.\\w+ name=\"(\\w+)\"").matcher(new String(view.readAllBytes(), StandardCharsets.UTF_8));
                while (field.find()) {
                    fields.add(field.group(1));
                }
            }

            // Every branch of the configurator: each instance, authentication and hierarchy format.
            Set<String> read = new TreeSet<>();
            for (String choices : new String[] {"cloud basicAuth junit/xml", "server basicAuth testng/xml",
                    "server personalAccessToken junit/xml", "cloud personalAccessToken testng/xml"}) {
                Map<String, String> form = new HashMap<>();
                fields.forEach(name -> form.put(name, ""));
                String[] choice = choices.split(" ");
                form.put("jiraInstance", choice[0]);
                form.put("serverAuthenticationType", choice[1]);
                form.put("formatType", choice[2]);
                ActionParametersMap params = new ActionParametersMap(form) {
                    @Override
                    public String getString(String key) {
                        read.add(key);
                        return super.getString(key);
                    }
                };
                configurator.validate(params, new ErrorCollection());
                configurator.generateTaskConfigMap(params, null);
            }
            assertEquals(read, fields, task.getAttribute("key"));
        }
    }
}
