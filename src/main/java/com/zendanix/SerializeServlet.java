/*
 * Turns a single-parameter POST into a JSON command with mode and value fields, passes it to a
 * shared client and, for most commands, writes the client's reply back as the response body.
 * doPost picks the helper by parameter name: save, load, comments[], regex, delete or update. Each
 * helper serializes an anonymous object whose public fields become the JSON keys, so delete with 7
 * sends {"mode":"delete","value":"7"}. The comments[] helper builds a search pattern from a list
 * of names before sending it as a contains query.
 */
package com.zendanix;

import com.google.common.base.Joiner;

import db.Client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;

@WebServlet(name = "SerializeServlet")
public class SerializeServlet extends HttpServlet {

    /**
     * One client and one mapper serve every request handled by this servlet instance; the client
     * is built with empty properties.
     */
    Client client = new Client(new Properties());
    ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final Map<String, String[]> parameters = request.getParameterMap();
        // Exactly one parameter name is allowed, so at most one of the branches below runs; a
        // single unrecognised name produces an empty response.
        if (parameters.size() != 1) {
            throw new IllegalArgumentException();
        }

        if (parameters.containsKey("save")) {
            String newJson = request.getParameter("save");
            save(newJson, response);
        }

        if (parameters.containsKey("load")) {
            String number = request.getParameter("load");
            load(number, response);
        }


        // The bracketed name is the form a list of values takes, and all of its values are read,
        // not just the first.
        if (parameters.containsKey("comments[]")) {
            String[] testsNamesList = parameters.get("comments[]");
            comment(testsNamesList, response);
        }

        if (parameters.containsKey("regex")) {
            String regex = request.getParameter("regex");
            regex(regex, response);
        }

        if (parameters.containsKey("delete")) {
            String number = request.getParameter("delete");
            // Delete and update send their command but write no response body.
            delete(number);
        }

        if (parameters.containsKey("update")) {
            String newValues = request.getParameter("update");
            update(newValues);
        }

    }

    private void delete(final String number) throws IOException {
        client.proceed(mapper.writeValueAsString(new Object() {
            public String mode = "delete";
            public String value = number;
        }));
    }

    private void update(final String newValues) throws IOException {
        client.proceed(mapper.writeValueAsString(new Object() {
            public String mode = "update";
            public String value = newValues;
        }));
    }

    private void regex(final String regexp, HttpServletResponse response) throws IOException {
        String out = client.proceed(mapper.writeValueAsString(new Object() {
            public String mode = "contains";
            public String value = regexp;
        }));
        response.setContentType("application/json");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
        writer.write(out);
        writer.flush();
        writer.close();
    }

    private void comment(String[] testsNamesList, HttpServletResponse response) throws IOException {
        String out = "[]";
        // An empty first name skips the query and answers with an empty JSON array.
        if (!testsNamesList[0].equals("")) {
            // Each name is quoted so it matches literally, and (?s) lets dots cross newlines; the
            // pattern asks for "tests", later one of the names, then text up to the first "],"
            // that follows. For names a and b the alternation is \Qa\E|\Qb\E.
            final String regexp = "(?s)(.*)tests(.*)(" + Joiner.on("|").join(Arrays.stream(testsNamesList).map(Pattern::quote).iterator()) + ")(.*?)],(.*)";
            out = client.proceed(mapper.writeValueAsString(new Object() {
                public String mode = "contains";
                public String value = regexp;
            }));
        }
        response.setContentType("application/json");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
        writer.write(out);
        writer.flush();
        writer.close();
    }

    private void load(final String number, HttpServletResponse response) throws IOException {
        String out = client.proceed(mapper.writeValueAsString(
                new Object() {
                    public String mode = "get";
                    public String value = number;
                }));
        // A missing item gives an empty body instead of a null write.
        if (out == null) {
            out = "";
        }
        response.setContentType("application/json");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
        writer.write(out);
        writer.flush();
        writer.close();
    }

    private void save(final String newJson, HttpServletResponse response) throws IOException {
        String out = client.proceed(mapper.writeValueAsString(
                new Object() {
                    public String mode = "save";
                    public String value = newJson;
                }));
        // Unlike the other replies, no content type is set here; the client's reply is written as
        // it comes.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
        writer.write(out);
        writer.flush();
        writer.close();
    }

}
