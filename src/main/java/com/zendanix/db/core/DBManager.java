/*
 * Adapts parsed command maps to a file-backed DataBase opened at construction: each method reads
 * the map's value entry, hands it to the matching DataBase call and returns a string reply.
 */
package com.zendanix.db.core;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class DBManager {
    DataBase dataBase;

    public DBManager(String filepath) {
        dataBase = new DataBase(filepath);
    }

    /**
     * Returns null when the key is absent.
     */
    public String get(Map<String, String> jsonQuestion) {
        String key = jsonQuestion.get("value");
        return dataBase.get(key);
    }

    public String save(Map<String, String> jsonQuestion) throws IOException {
        String value = jsonQuestion.get("value");
        return dataBase.save(value);
    }

    public String delete(Map<String, String> jsonQuestion) throws IOException {
        String key = jsonQuestion.get("value");
        // DataBase.delete returns the removed value, so null means the key was not present and the
        // reply is "false".
        if (dataBase.delete(key) != null) {
            return "true";
        } else {
            return "false";
        }
    }

    public String contains(Map<String, String> jsonQuestion) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String regexp = jsonQuestion.get("value");
        // Matching values arrive in reverse key order and are returned as a JSON array string,
        // "[]" when none match.
        List<String> tempChartsList = dataBase.contains(regexp);
        return mapper.writeValueAsString(tempChartsList);
    }

    public String update(Map<String, String> jsonQuestion) throws IOException {
        String newValues = jsonQuestion.get("value");
        return dataBase.update(newValues);
    }
}
