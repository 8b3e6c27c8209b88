package com.zendanix.db.core;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class DataBase {

    private static final long SEARCH_TIMEOUT_MILLIS = 5000;

    private ObjectMapper mapper = new ObjectMapper();
    private TreeMap<String, String> database;
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private String filepath;

    public DataBase(String filepath) {
        try {
            this.filepath = filepath;
            readDB();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readDB() throws IOException {
        File file = new File(filepath);
        if (!file.exists()) {
            database = new TreeMap<String, String>();
        } else {
            URL url = file.toURI().toURL();
            String json = Resources.toString(url, Charsets.UTF_8);
            database = mapper.readValue(json, mapper.getTypeFactory().constructMapType(TreeMap.class, String.class, String.class));
        }
        System.out.println("DB readed!");
    }

    private void saveDB() throws IOException {
        File file = new File(filepath);
        String json = mapper.writeValueAsString(database);
        Files.write(json, file, Charsets.UTF_8);
    }

    private String getNextKey() {
        if (database.isEmpty()) {
            return Integer.toString(0);
        } else {
            // Keys are sorted as strings, so the numeric maximum is searched explicitly
            BigInteger maxKey = null;
            for (String existingKey : database.keySet()) {
                BigInteger number = new BigInteger(existingKey);
                if (maxKey == null || number.compareTo(maxKey) > 0) {
                    maxKey = number;
                }
            }
            return maxKey.add(BigInteger.ONE).toString();
        }
    }

    /**
     * Save item to the database under the next free key
     *
     * @param value - data for saving
     * @return key of the saved item
     */
    public String save(String value) throws IOException {
        lock.writeLock().lock();
        try {
            Map valueMap = mapper.readValue(value, Map.class);
            String key = getNextKey();
            valueMap.put("id", key);
            String newValue = mapper.writeValueAsString(valueMap);

            database.put(key, newValue);
            saveDB();
            return key;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Update DataBase value
     * if not contains this value return "false"
     *
     * @param value - data for updating
     * @return "true" if updated, "false" else
     */
    public String update(String value) throws IOException {
        lock.writeLock().lock();
        try {
            JavaType type = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
            Map<String, Object> newValues = mapper.readValue(value, type);
            String newId = (String) newValues.get("id");
            if (!database.containsKey(newId)) {
                return "false";
            } else {
                database.put(newId, value);
                saveDB();
                return "true";
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Delete item from database by key.
     *
     * @param key database key
     * @return String value of element or null (if element not exist)
     */
    public String delete(String key) throws IOException {
        lock.writeLock().lock();
        try {
            String out = database.remove(key);
            saveDB();
            return out;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get value of database item
     *
     * @param key database key
     * @return String value of element or null (if element not exist)
     */
    public String get(String key) {
        lock.readLock().lock();
        try {
            return database.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Return list of values which match regex
     *
     * @param regex search value
     * @return matching values in reverse key order
     * @throws IllegalArgumentException if the search takes longer than SEARCH_TIMEOUT_MILLIS
     */
    public List<String> contains(String regex) {
        lock.readLock().lock();
        try {
            long deadline = System.currentTimeMillis() + SEARCH_TIMEOUT_MILLIS;
            List<String> entriesList = new ArrayList<String>();
            for (String value : database.values()) {
                if (Pattern.matches(regex, new DeadlineCharSequence(value, deadline))) {
                    entriesList.add(value);
                }
            }
            Collections.reverse(entriesList);
            return entriesList;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Text that a regex may read only until a deadline, so a search that backtracks
     * without end fails instead of holding the lock.
     */
    private static class DeadlineCharSequence implements CharSequence {
        private final String text;
        private final long deadline;

        DeadlineCharSequence(String text, long deadline) {
            this.text = text;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalArgumentException("Search took longer than " + SEARCH_TIMEOUT_MILLIS + " ms");
            }
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new DeadlineCharSequence(text.substring(start, end), deadline);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
