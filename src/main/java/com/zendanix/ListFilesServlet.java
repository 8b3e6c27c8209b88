/*
 * Serves a JSON array of paths for the entries under a folder fixed at init, optionally narrowed
 * to a subfolder named by the target request parameter. init copies init parameters into the
 * fields that shape a listing. doGet resolves and checks the folder, and getFiles collects its
 * entries, recursing when subFolders is set. filter then drops unwanted kinds and names, and
 * getPathToChild turns each remaining File into a slash-joined path relative to the listed folder.
 */
package com.zendanix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListFilesServlet extends HttpServlet {
    /**
     * Root folder from the path init parameter; a request can list only it or a folder inside it.
     */
    protected String path;
    /**
     * The three flags become true only when their init parameter is exactly "true"; when a
     * parameter is absent the default set here stays.
     */
    protected boolean dirs = true;
    protected boolean files = true;
    protected boolean subFolders = false;
    protected String fileNameFilter = null;
    protected String paramName = "target";

    @Override
    public void init(ServletConfig config) throws ServletException {
        for (Enumeration<String> params = config.getInitParameterNames(); params.hasMoreElements();) {
            String name = params.nextElement();
            if (name.equals("path")) {
                this.path = config.getInitParameter("path");
                continue;
            }
            if (name.equals("dirs")) {
                this.dirs = "true".equals(config.getInitParameter("dirs"));
                continue;
            }
            if (name.equals("files")) {
                this.files = "true".equals(config.getInitParameter("files"));
                continue;
            }
            if (name.equals("fileNameFilter")) {
                this.fileNameFilter = config.getInitParameter("fileNameFilter");
                continue;
            }
            if (name.equals("subFolders")) {
                this.subFolders = "true".equals(config.getInitParameter("subFolders"));
            }
        }
        super.init(config);
    }

    /**
     * Lists the folder's direct entries first and, with subFolders on, then appends each
     * subdirectory's contents the same way, so a parent always comes before its descendants; a
     * folder that cannot be listed yields an empty list.
     */
    protected ArrayList<File> getFiles(File rootFolder) {
        ArrayList<File> result = new ArrayList<File>();
        File[] rootFolderFiles = rootFolder.listFiles();
        if (rootFolderFiles == null) {
            return result;
        }
        ArrayList<File> listFiles = new ArrayList<File>(Arrays.asList(rootFolderFiles));
        if (this.subFolders) {
            result.addAll(listFiles);
            for (File child : listFiles) {
                if (!child.isDirectory()) continue;
                result.addAll(this.getFiles(child));
            }
        } else {
            result = listFiles;
        }
        return result;
    }

    private ArrayList<File> filter(ArrayList<File> files) {
        ArrayList<File> result = new ArrayList<File>();
        for (File file : files) {
            // An entry is dropped if it is a directory while dirs is off, a regular file while
            // files is off, or its name fails fileNameFilter, which String.matches applies to the
            // whole name rather than a part of it.
            if (!this.dirs && file.isDirectory() || !this.files && file.isFile() || this.fileNameFilter != null && !file.getName().matches(this.fileNameFilter)) continue;
            result.add(file);
        }
        return result;
    }

    /**
     * Walks up the parent chain until it reaches root, joining names with "/"; for root /srv/a and
     * child /srv/a/b/c.txt it yields "b/c.txt". It relies on child lying below root with parents
     * built from the same root File, as getFiles produces them.
     */
    protected String getPathToChild(File root, File child) {
        String result = child.getName();
        File parentFile = child.getParentFile();
        if (!root.equals(parentFile)) {
            result = this.getPathToChild(root, parentFile) + "/" + result;
        }
        return result;
    }

    // True if target is root itself or lies below it
    private boolean isInside(File root, File target) throws IOException {
        String rootPath = root.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling with a shared prefix from passing: for root
        // /data, /data2/x fails while /data/x passes.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return targetPath.equals(rootPath) || targetPath.startsWith(prefix);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("application/json");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream()));
        File rootFolder = new File(this.path);
        boolean allowed = true;
        // A target is resolved against the root, and canonical paths are compared so ".." steps
        // and links cannot lead out of it.
        String parameter = req.getParameter(this.paramName);
        if (parameter != null) {
            File target = new File(rootFolder, parameter);
            allowed = this.isInside(rootFolder, target);
            // From here on, paths are reported relative to the target folder, not to the
            // configured root.
            rootFolder = target;
        }
        JsonGenerator jsonGenerator = new JsonFactory().createGenerator(writer);
        jsonGenerator.writeStartArray();
        // A rejected target still yields a valid empty array "[]".
        ArrayList<File> files = allowed ? this.getFiles(rootFolder) : new ArrayList<File>();
        files = this.filter(files);
        for (File file : files) {
            jsonGenerator.writeString(this.getPathToChild(rootFolder, file));
        }
        jsonGenerator.writeEndArray();
        jsonGenerator.flush();
        // Closing the generator also closes the writer and the response stream beneath it.
        jsonGenerator.close();
    }
}
