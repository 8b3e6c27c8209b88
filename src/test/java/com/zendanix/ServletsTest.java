/*
 * Starts the web application in an embedded Jetty server and checks its servlets over real HTTP
 * requests. start builds a small lf folder tree and adds two ListFilesServlet mappings configured
 * by init parameters. The tests call them and /listFiles with GET, and /serialize with form POSTs
 * through open, body, get and post. All tests share the one server started for the class, so each
 * test works only with the ids it receives itself.
 */
package com.zendanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the web application of src/main/webapp in Jetty; the working folder is target/. */
public class ServletsTest {

    private static Server server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Deletes any contentDB.json left in the working folder by an earlier run; delete just
        // returns false when there is none.
        new File("contentDB.json").delete();
        // Creates lf/a.txt, lf/b.log and lf/sub/c.txt as empty files; touch does not fail when
        // they already exist.
        for (String name : new String[] { "lf/a.txt", "lf/b.log", "lf/sub/c.txt" }) {
            Files.createParentDirs(new File(name));
            Files.touch(new File(name));
        }
        // Port 0 lets the system pick a free port, and the real port can only be read once start
        // has opened the connector.
        server = new Server(0);
        WebAppContext context = new WebAppContext("../src/main/webapp", "/");
        // Parent-first class loading makes the webapp use the classes on the test class path, the
        // same ListFilesServlet class registered below.
        context.setParentLoaderPriority(true);
        // With subfolders on, folders off and the .txt pattern, the expected list is a.txt and
        // sub/c.txt, while b.log and the sub folder are left out.
        ServletHolder filtered = context.addServlet(ListFilesServlet.class, "/filtered");
        filtered.setInitParameter("path", "lf");
        filtered.setInitParameter("subFolders", "true");
        filtered.setInitParameter("dirs", "false");
        filtered.setInitParameter("fileNameFilter", ".*\\.txt");
        // With files turned off, only the sub folder of lf should appear.
        ServletHolder dirsOnly = context.addServlet(ListFilesServlet.class, "/dirsOnly");
        dirsOnly.setInitParameter("path", "lf");
        dirsOnly.setInitParameter("files", "false");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * A null form gives a plain GET; any form, even an empty one, sets doOutput, which makes
     * HttpURLConnection send a POST with the form as its body.
     */
    private static HttpURLConnection open(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * getInputStream throws IOException for error statuses, so tests expecting a 500 read the
     * response code instead.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        return new String(ByteStreams.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static String get(String path) throws IOException {
        return body(open(path, null));
    }

    /**
     * Only the value is URL-encoded; the name is sent as given, so comments[] keeps its brackets.
     */
    private static String post(String name, String value) throws IOException {
        String form = name + "=" + URLEncoder.encode(value, "UTF-8");
        return body(open("/serialize", form));
    }

    @Test
    public void listsTheConfiguredFolderAndTargetsInsideIt() throws Exception {
        String root = get("/listFiles");
        assertTrue(root, root.contains("\"lf\""));
        String lf = get("/listFiles?target=lf");
        assertTrue(lf, lf.contains("\"a.txt\"") && lf.contains("\"b.log\"") && lf.contains("\"sub\""));
        assertEquals("[\"c.txt\"]", get("/listFiles?target=lf/sub"));
        // A target that climbs out of the folder answers an empty list.
        assertEquals("[]", get("/listFiles?target=../.."));
    }

    @Test
    public void initParametersFilterTheList() throws Exception {
        String filtered = get("/filtered");
        // The order of the two names is not fixed, so either order is accepted.
        assertTrue(filtered, filtered.equals("[\"a.txt\",\"sub/c.txt\"]") || filtered.equals("[\"sub/c.txt\",\"a.txt\"]"));
        assertEquals("[\"sub\"]", get("/dirsOnly"));
    }

    @Test
    public void saveGivesNextIdAndLoadAnswersTheItem() throws Exception {
        String id = post("save", "{\"name\":\"saved\"}");
        assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(post("save", "{\"name\":\"next\"}")));
        assertEquals("{\"name\":\"saved\",\"id\":\"" + id + "\"}", post("load", id));
        assertEquals("", post("load", "999"));
    }

    @Test
    public void regexAnswersMatchingItemsNewestFirst() throws Exception {
        String first = post("save", "{\"name\":\"rx\"}");
        String second = post("save", "{\"name\":\"rx\"}");
        // The answer is a JSON array of the matching items as strings, the later save first.
        assertEquals("[\"{\\\"name\\\":\\\"rx\\\",\\\"id\\\":\\\"" + second + "\\\"}\",\"{\\\"name\\\":\\\"rx\\\",\\\"id\\\":\\\"" + first + "\\\"}\"]",
                post("regex", ".*\"rx\".*"));
    }

    @Test
    public void commentsAnswerItemsNamingAnyTest() throws Exception {
        String id = post("save", "{\"tests\":[\"alpha\",\"beta\"],\"name\":\"c\"}");
        post("save", "{\"tests\":[\"gamma\"],\"name\":\"c\"}");
        assertEquals("[\"{\\\"tests\\\":[\\\"alpha\\\",\\\"beta\\\"],\\\"name\\\":\\\"c\\\",\\\"id\\\":\\\"" + id + "\\\"}\"]",
                post("comments[]", "beta"));
        // An empty test name matches no item.
        assertEquals("[]", post("comments[]", ""));
    }

    @Test
    public void updateReplacesAndDeleteRemoves() throws Exception {
        String id = post("save", "{\"name\":\"old\"}");
        post("update", "{\"id\":\"" + id + "\",\"name\":\"new\"}");
        assertEquals("{\"id\":\"" + id + "\",\"name\":\"new\"}", post("load", id));
        // Updating an id that was never saved does not create it.
        post("update", "{\"id\":\"999\",\"name\":\"ghost\"}");
        assertEquals("", post("load", "999"));
        post("delete", id);
        assertEquals("", post("load", id));
    }

    @Test
    public void postWithNoneOrTwoParametersIsRefused() throws Exception {
        // An empty form and a form with two parameters each answer status 500.
        assertEquals(500, open("/serialize", "").getResponseCode());
        assertEquals(500, open("/serialize", "load=0&delete=0").getResponseCode());
    }
}
