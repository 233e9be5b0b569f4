/*
 * Answers the Drive client's HTTP requests from two maps keyed by file id, one for metadata and
 * one for bytes, so DriveService runs its real request code without a network. install builds a
 * Drive client over this transport, wraps it in a DriveService and sets DriveClient's static field
 * to it by reflection; uninstall clears both of DriveClient's static fields. Each request goes
 * through buildRequest, which counts it, answers 500 while failing is set, and otherwise lets
 * answer route on the URL path, the uploadType and alt parameters, and the HTTP method. Request
 * handling, put and named all lock this object, since sync threads and the test touch the maps at
 * once.
 */
package com.solrilix.visualmemo.sync;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Google Drive's v3 files API kept in memory, behind google-http-client's testing transport: files
 * are created, listed, read, updated (resumable uploads), downloaded and deleted for real.
 */
public class InMemoryDrive extends MockHttpTransport {

    /**
     * Both maps are keyed by file id; LinkedHashMap keeps creation order, which named and file
     * listings follow.
     */
    public final Map<String, File> files = new LinkedHashMap<>();
    public final Map<String, byte[]> contents = new LinkedHashMap<>();
    /** Upload sessions: the file being created or updated. */
    private final Map<String, File> sessions = new LinkedHashMap<>();
    /**
     * Counts every request, failing ones included, so a test can prove that no call reached the
     * Drive.
     */
    public int requests;
    /** Set to answer every request with a server error. */
    public boolean failing;
    /** The DriveService that DriveClient was given. */
    public DriveService service;
    /**
     * Source of ids "f0", "f1" and so on, shared by put and by resumable POST uploads, and only
     * advanced under this object's lock.
     */
    private int nextId;

    /** Signs in, and gives DriveClient a DriveService over this Drive. */
    public static InMemoryDrive install(Context context) throws Exception {
        InMemoryDrive drive = new InMemoryDrive();
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN,
                GoogleSignInAccount.fromAccount(new android.accounts.Account("memo@example.com", "com.google")));
        // The null request initializer adds nothing to requests, so each goes straight to
        // buildRequest with no credentials.
        drive.service = new DriveService(new Drive.Builder(drive, GsonFactory.getDefaultInstance(), null)
                .setApplicationName("test").build());
        // DriveClient uses the service stored in this static field.
        setStatic("driveService", drive.service);
        return drive;
    }

    public static void uninstall(Context context) throws Exception {
        setStatic("driveService", null);
        // Clearing driveClient too makes the next DriveClient.getInstance build a new client.
        setStatic("driveClient", null);
        zbn.zbc(context).zbd();
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Throws NoSuchFieldException if DriveClient has no field of that name.
        Field field = DriveClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Adds a file to the app data folder. */
    public File put(String name, String mimeType, byte[] content) {
        // The appDataFolder parent is what listings with spaces=appDataFolder match.
        return put(new File().setName(name).setMimeType(mimeType)
                .setParents(java.util.Collections.singletonList("appDataFolder")), content);
    }

    private synchronized File put(File file, byte[] content) {
        // Ids follow creation order: the first put gets "f0".
        file.setId("f" + nextId++);
        files.put(file.getId(), file);
        contents.put(file.getId(), content);
        return file;
    }

    /** The content of the files with that name, in order of creation. */
    public synchronized List<String> named(String name) {
        // Returns an empty list when no file has that name.
        List<String> found = new ArrayList<>();
        for (File file : files.values()) {
            if (file.getName().equals(name)) {
                found.add(new String(contents.get(file.getId())));
            }
        }
        return found;
    }

    @Override
    public MockLowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public MockLowLevelHttpResponse execute() throws java.io.IOException {
                // Locks the outer Drive, not this request, so requests from different threads, put
                // and named never interleave.
                synchronized (InMemoryDrive.this) {
                    requests++;
                    if (failing) {
                        // The status is set before any routing, so no file is changed while
                        // failing.
                        return new MockLowLevelHttpResponse().setStatusCode(500);
                    }
                    return answer(method, new GenericUrl(url), this);
                }
            }
        };
    }

    private MockLowLevelHttpResponse answer(String method, GenericUrl url, MockLowLevelHttpRequest request)
            throws java.io.IOException {
        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
        List<String> path = url.getPathParts();
        // The last path part is a file id for /files/{id}, "files" for a listing, and the session
        // id for an upload's second step.
        String id = path.get(path.size() - 1);
        // Second step of an upload: the session id is the file id; the file and its bytes enter
        // the maps only now, so a started but unfinished upload is never listed.
        if (path.contains("session")) {                        // PUT: the upload's bytes
            File file = sessions.remove(id);
            files.put(file.getId(), file);
            contents.put(file.getId(), body(request));
            return json(response, file);
        }
        // First step of an upload: the metadata arrives as JSON; the mime type falls back to the
        // X-Upload-Content-Type header, a POST takes a new id and a PATCH reuses the stored file,
        // and the Location header tells the client where to send the bytes.
        if ("resumable".equals(url.getFirst("uploadType"))) {  // POST or PATCH: start an upload
            File metadata = GsonFactory.getDefaultInstance().fromString(new String(body(request)), File.class);
            if (metadata.getMimeType() == null) {
                metadata.setMimeType(request.getFirstHeaderValue("X-Upload-Content-Type"));
            }
            File file = method.equals("POST") ? metadata.setId("f" + nextId++) : files.get(id);
            sessions.put(file.getId(), file);
            return response.addHeader("Location", "https://drive.test/upload/session/" + file.getId());
        }
        // A POST that is not an upload creates the file from its JSON metadata with empty content.
        if (method.equals("POST")) {
            return json(response, put(GsonFactory.getDefaultInstance()
                    .fromString(new String(body(request)), File.class), new byte[0]));
        }
        if (method.equals("DELETE")) {
            files.remove(id);
            contents.remove(id);
            // 204 is a success with no body.
            return response.setStatusCode(204);
        }
        if (id.equals("files")) {                               // GET: list, by mimeType and space
            // Listings match only a mimeType='...' clause of q: with q "mimeType='image/jpeg'"
            // only JPEG files are kept, and with no such clause every file whose parents hold the
            // spaces value is listed.
            Matcher mimeType = Pattern.compile("mimeType='([^']*)'").matcher((String) url.getFirst("q"));
            List<File> listed = new ArrayList<>();
            for (File file : files.values()) {
                // find(0) resets the matcher and searches from the start, so the same matcher
                // works for every file.
                if ((!mimeType.find(0) || mimeType.group(1).equals(file.getMimeType()))
                        && file.getParents().contains((String) url.getFirst("spaces"))) {
                    listed.add(file);
                }
            }
            return json(response, new FileList().setFiles(listed));
        }
        if (!files.containsKey(id)) {
            // Reads of an unknown id get 404.
            return response.setStatusCode(404);
        }
        // alt=media asks for the bytes; without it the file's metadata is returned as JSON.
        if ("media".equals(url.getFirst("alt"))) {
            return response.setContent(contents.get(id));
        }
        return json(response, files.get(id));
    }

    private static MockLowLevelHttpResponse json(MockLowLevelHttpResponse response, Object body)
            throws java.io.IOException {
        // The JSON content type lets the client parse the body back into File or FileList.
        return response.setContentType("application/json; charset=UTF-8")
                .setContent(GsonFactory.getDefaultInstance().toString(body));
    }

    /**
     * Writes the request's streaming content to memory and, when the content encoding names gzip,
     * unzips it, so callers always get the plain bytes the client meant to send.
     */
    private static byte[] body(MockLowLevelHttpRequest request) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getStreamingContent().writeTo(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        String encoding = request.getContentEncoding();
        if (encoding != null && encoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        in.transferTo(plain);
        return plain.toByteArray();
    }
}
