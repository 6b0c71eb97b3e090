/*
 * Checks, for both tasks, that the edit template and the configurator agree. Every field the
 * template declares must be read by validate or generateTaskConfigMap, and every key those two
 * read must be a field.
 */
package com.zaltelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.zaltelix.example.BambooExample;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class TaskFormTest {

    @Test
    void everyEditFieldIsAKeyItsConfiguratorReadsAndEveryKeyHasAField() throws Exception {
        for (String taskKey : new String[] {"QTM4JResultPublisher", "ReportDeployTask"}) {
            Element task = BambooExample.taskModule(taskKey);
            AbstractTaskConfigurator configurator = BambooExample.configurator(task);
            Map<String, String> emptyForm = BambooExample.emptyForm(task);
            Set<String> fields = new TreeSet<>(emptyForm.keySet());

            // Every branch of the configurator: each instance, authentication and hierarchy format.
            Set<String> read = new TreeSet<>();
            // The reads of all four combinations go into one set, so a key read in any one branch
            // counts.
            for (String choices : new String[] {"cloud basicAuth junit/xml", "server basicAuth testng/xml",
                    "server personalAccessToken junit/xml", "cloud personalAccessToken testng/xml"}) {
                Map<String, String> form = new HashMap<>(emptyForm);
                String[] choice = choices.split(" ");
                // These three choices are written over the empty form's values to steer the
                // configurator into each branch.
                form.put("jiraInstance", choice[0]);
                form.put("serverAuthenticationType", choice[1]);
                form.put("formatType", choice[2]);
                // Only reads through getString are recorded, and the set fills as the two calls
                // below run.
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
            // Compares the keys read with the form's field names, naming the task key on failure.
            assertEquals(read, fields, taskKey);
        }
    }
}
