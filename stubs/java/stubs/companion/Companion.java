/*
 * Stand-in for the companion: the program on the remote computer that answers the app's file
 * browser commands. It serves one folder of this machine instead of a remote computer's disks.
 *
 * Setting: system property "pocketcloud.companion.root" = the folder served (default
 * <java.io.tmpdir>/pocketcloud-companion, created when missing). Remote paths are that folder's
 * paths with "/" separators, "/" being the folder itself. Optional "pocketcloud.companion.printers"
 * = comma separated printer names (default "Stand-in Printer").
 *
 * Entry points, called by the native stand-ins with what the app hands its natives; each command
 * is answered on one worker thread, a moment later, as a reply over the network would be:
 *
 *   static void xmpp(Object autoDiscovery, String jid, String json)
 *       from JingleWrapper.sendXmpp(jid, json). json is a JsonCommand {"cmdId","data","index"};
 *       the reply is a JsonCommand with the same cmdId and index, passed to
 *       autoDiscovery.xmppReturn(jid, reply) (the service cached by cacheJingleServiceRef).
 *       16 list a folder  data JSONFileRequest {"nFileType","nFileNameLen","FileName"}
 *                         -> JSON array: header {"ST","TE","BFL","BF","IN"}, then one entry per
 *                            file {"FL","FT","FA","CI","II","DL","TL","TG","FN","DT","FS"}
 *                            (FT 3 folder, 2 file; BF ends with "/"; the root listing has BF ""
 *                            and TG "/name")
 *       25 search         data JsonSearchFileRequest -> same array, BF "", TG the full path, IN
 *                            the JSON text {"searchString","folderName"}
 *       34 cancel search  no reply
 *       63 icon           data {"iconIndex","width","height"} -> base64 of: index (4 bytes, low
 *                            byte first), PNG length (same), PNG (JsonIconResponse)
 *       44 printers       -> JSON array of {"PrinterName"}
 *       45 print          data {"PrinterName","FileName"} -> {"status","error"}
 *       51 move, 54 copy  data {"fileNames":[paths],"destFolder"} -> {"status","error"}
 *                         (a copy onto a taken name becomes "name (2).ext")
 *       52 delete         data {"fileNames":[paths]} -> {"status","error"}
 *       53 rename         data {"fileName": path, "newFileName": new name} -> {"status","error"}
 *       55 new folder     data {"directory": path} -> {"status","error"}
 *       69 share key      data {"fileName": path} -> {"fileKey","status"} (NfcUtils.NfcKeys)
 *       16640 (0x4100, VirtualChannels.XACTO_XAUTH_ACCESS_TOKEN) XAuth token for the Xacto and
 *                         account services -> {"XAuthToken": token} (the web-service stand-in
 *                         takes any non-empty token)
 *       status: 0 done, -100 invalid path or name, -101 access denied, -103 not found,
 *       -1 other failure (the codes NfcBroadcaster knows).
 *
 *   static void channel(Object fileSystem, int channel, String msg, int seqNo)
 *       from VirtualChannelWrapper.sendToChannel(channel, msg, seqNo, over); fileSystem is the
 *       FileSystem registered by registerFileSystem(). Channels (VirtualChannels):
 *       0x27 file info  {"filename","chunksize"} -> fileSystem.handleReturnedFileInfo(seqNo,
 *                       {"TransId","Size","Chunks","status","fileName"})
 *       0x2B chunk      {"TransId","ChunkId"} -> fileSystem.handleReturnedFileChunk(transId,
 *                       chunkId, length, bytes)
 *       0x30 upload     JsonFileUploadInit {"filename","destination","transId","size","chunks",
 *                       "chunkSize","md5Hash"} -> fileSystem.handleReturnedUploadInit(transId, 0)
 *       0x2C printers   -> fileSystem.receivePrinters(JSON array of {"PrinterName"})
 *
 *   static void fileChunk(Object fileSystem, int seqNo, int chunkId, int transId, byte[] data)
 *       from VirtualChannelWrapper.sendFileChunk(a, b, c, chunk, over), which ActiveFile calls
 *       with (sequence number, chunk id, upload transaction id): an upload chunk, written at
 *       chunkId * chunkSize -> fileSystem.handleReturnedChunkConfirmation(transId, 0, chunkId),
 *       and after the last one fileSystem.handleReturnedUploadFinishedConfirmation(transId, err)
 *       (err -102 when the MD5 of the file does not match).
 */
package stubs.companion;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does inside this Java process what the companion does on a remote computer. Each command waits
 * its turn on one daemon thread, works on the served folder, and answers by calling the app's
 * public callback of the given name through reflection. Download and upload state lives in static
 * maps keyed by transaction id.
 */
public final class Companion {
    private static final String TAG = "Companion";

    static final int OK = 0;
    static final int ERR_PATH_INVALID = -100;
    static final int ERR_ACCESS_DENIED = -101;
    static final int ERR_FILE_CORRUPTED = -102;
    static final int ERR_NOT_FOUND = -103;
    static final int ERR_UNKNOWN = -1;

    private static final int FOLDER = 3;
    private static final int RAWFILE = 2;
    private static final int ICON_FOLDER = 1;
    private static final int ICON_FILE = 2;
    private static final int MAX_SEARCH_RESULTS = 200;
    /** Replies come back after a round trip, as over the network. */
    private static final long LATENCY_MS = 20;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Companion");
        t.setDaemon(true);
        return t;
    });

    /** The token handed out for this run. */
    private static final String XAUTH_TOKEN = "standin-" + UUID.randomUUID();

    private static final Map<Integer, File> downloads = new HashMap<Integer, File>();
    private static final Map<Integer, Integer> downloadChunkSizes = new HashMap<Integer, Integer>();
    private static final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
    private static int nextTransId = 1;

    private Companion() {
    }

    // ---------------------------------------------------------------- entry points

    public static void xmpp(final Object autoDiscovery, final String jid, final String json) {
        later(new Runnable() {
            public void run() {
                String reply = handleXmpp(json);
                if (reply != null) {
                    call(autoDiscovery, "xmppReturn", jid, reply);
                }
            }
        });
    }

    public static void channel(final Object fileSystem, final int channel, final String msg,
            final int seqNo) {
        later(new Runnable() {
            public void run() {
                handleChannel(fileSystem, channel, msg, seqNo);
            }
        });
    }

    public static void fileChunk(final Object fileSystem, int seqNo, final int chunkId,
            final int transId, byte[] data) {
        // The chunk is copied because it is written later, on the worker thread, by which time the
        // caller may have reused its buffer.
        final byte[] copy = data.clone();
        later(new Runnable() {
            public void run() {
                handleUploadChunk(fileSystem, transId, chunkId, copy);
            }
        });
    }

    /** The folder served. */
    public static File root() {
        // The folder is read on every call and created when missing, so each command sees the
        // property as it stands then. The canonical form lets resolve and isInside compare files
        // with equals.
        String path = System.getProperty("pocketcloud.companion.root",
                new File(System.getProperty("java.io.tmpdir"), "pocketcloud-companion").getPath());
        File root = new File(path);
        root.mkdirs();
        try {
            return root.getCanonicalFile();
        } catch (IOException e) {
            return root.getAbsoluteFile();
        }
    }

    // ---------------------------------------------------------------- XMPP commands

    static String handleXmpp(String json) {
        int cmdId;
        String data;
        String index;
        try {
            JSONObject command = new JSONObject(json);
            cmdId = command.getInt("cmdId");
            data = command.optString("data", "");
            index = command.optString("index", "");
        } catch (JSONException e) {
            // Without a readable cmdId there is nothing to answer with, so no reply is sent.
            Log.e(TAG, "Malformed command " + json);
            return null;
        }
        Log.i(TAG, "Command " + cmdId + " #" + index + ": " + data);
        String replyData;
        try {
            switch (cmdId) {
            case 16:
                replyData = list(new JSONObject(data).optString("FileName", ""));
                break;
            case 25: {
                JSONObject o = new JSONObject(data);
                replyData = search(o.optString("FolderName", ""), o.optString("SearchString", ""));
                break;
            }
            case 34:
                return null;
            case 63: {
                JSONObject o = new JSONObject(data);
                replyData = icon(o.getInt("iconIndex"), o.optInt("width", 32), o.optInt("height", 32));
                break;
            }
            case 44:
                replyData = printers().toString();
                break;
            case 45: {
                JSONObject o = new JSONObject(data);
                replyData = print(o.optString("PrinterName"), o.optString("FileName"));
                break;
            }
            case 51:
            case 54: {
                JSONObject o = new JSONObject(data);
                replyData = copyOrMove(paths(o), o.optString("destFolder", ""), cmdId == 51);
                break;
            }
            case 52:
                replyData = delete(paths(new JSONObject(data)));
                break;
            case 53: {
                JSONObject o = new JSONObject(data);
                replyData = rename(o.optString("fileName", ""), o.optString("newFileName", ""));
                break;
            }
            case 55:
                replyData = newFolder(new JSONObject(data).optString("directory", ""));
                break;
            case 69:
                replyData = shareKey(new JSONObject(data).optString("fileName", ""));
                break;
            case 16640:
                replyData = new JSONObject().put("XAuthToken", XAUTH_TOKEN).toString();
                break;
            default:
                Log.w(TAG, "Unknown command " + cmdId);
                return null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Malformed data of command " + cmdId + ": " + data);
            replyData = result(ERR_UNKNOWN, "Malformed request");
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("cmdId", cmdId);
            reply.put("data", replyData);
            reply.put("index", index);
            return reply.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    static String list(String path) throws JSONException {
        File dir = resolve(path);
        boolean isRoot = dir != null && dir.equals(root());
        JSONArray reply = new JSONArray();
        if (dir == null || !dir.isDirectory()) {
            Log.w(TAG, "No folder " + path);
            reply.put(header(virtualPath(path), null));
            return reply.toString();
        }
        String bf = isRoot ? "" : toVirtual(dir) + "/";
        reply.put(header(bf, null));
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children) {
                reply.put(entry(child, isRoot ? "/" + child.getName() : child.getName()));
            }
        }
        return reply.toString();
    }

    static String search(String folder, String term) throws JSONException {
        JSONArray reply = new JSONArray();
        JSONObject in = new JSONObject();
        in.put("searchString", term);
        in.put("folderName", folder);
        reply.put(header("", in.toString()));
        File start = resolve(folder);
        if (start != null && start.isDirectory() && term.trim().length() > 0) {
            List<File> found = new ArrayList<File>();
            searchIn(start, term.toLowerCase(Locale.US), found);
            for (File f : found) {
                reply.put(entry(f, toVirtual(f)));
            }
        }
        return reply.toString();
    }

    private static void searchIn(File dir, String term, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (found.size() >= MAX_SEARCH_RESULTS) {
                return;
            }
            if (child.getName().toLowerCase(Locale.US).contains(term)) {
                found.add(child);
            }
            if (child.isDirectory()) {
                searchIn(child, term, found);
            }
        }
    }

    private static JSONObject header(String bf, String in) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("ST", 0);
        header.put("TE", 0);
        header.put("BFL", bf.length());
        header.put("BF", bf);
        header.put("IN", in == null ? "" : in);
        return header;
    }

    private static JSONObject entry(File f, String tg) throws JSONException {
        String date = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US)
                .format(new Date(f.lastModified()));
        JSONObject o = new JSONObject();
        o.put("FL", f.getName().length());
        o.put("FT", f.isDirectory() ? FOLDER : RAWFILE);
        o.put("FA", 0);
        o.put("CI", 0);
        o.put("II", f.isDirectory() ? ICON_FOLDER : ICON_FILE);
        o.put("DL", date.length());
        o.put("TL", tg.length());
        o.put("TG", tg);
        o.put("FN", f.getName());
        o.put("DT", date);
        o.put("FS", f.isDirectory() ? 0 : f.length());
        return o;
    }

    static String icon(int iconIndex, int width, int height) {
        // Icons are drawn here rather than taken from any file. Index 1 gives a solid square in
        // the folder colour, every other index one in the file colour, with each side at least 1.
        int rgb = iconIndex == ICON_FOLDER ? 0xE8B030 : 0x3070C8;
        byte[] png = solidPng(Math.max(1, width), Math.max(1, height), rgb);
        byte[] data = new byte[8 + png.length];
        putIntLowFirst(data, 0, iconIndex);
        putIntLowFirst(data, 4, png.length);
        System.arraycopy(png, 0, data, 8, png.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static JSONArray printers() throws JSONException {
        JSONArray list = new JSONArray();
        for (String name : printerNames()) {
            JSONObject printer = new JSONObject();
            printer.put("PrinterName", name);
            list.put(printer);
        }
        return list;
    }

    private static List<String> printerNames() {
        List<String> names = new ArrayList<String>();
        for (String name : System.getProperty("pocketcloud.companion.printers", "Stand-in Printer")
                .split(",")) {
            if (name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names;
    }

    static String print(String printer, String path) {
        File f = resolve(path);
        if (!printerNames().contains(printer)) {
            return result(ERR_NOT_FOUND, "No printer " + printer);
        }
        if (f == null || !f.isFile()) {
            return result(ERR_NOT_FOUND, "No file " + path);
        }
        // Nothing is printed: only the printer name and the file are checked, then the job is
        // logged.
        Log.i(TAG, "Printing " + f + " on " + printer);
        return result(OK, "");
    }

    private static List<String> paths(JSONObject o) throws JSONException {
        List<String> paths = new ArrayList<String>();
        JSONArray names = o.getJSONArray("fileNames");
        for (int i = 0; i < names.length(); i++) {
            paths.add(names.getString(i));
        }
        return paths;
    }

    static String copyOrMove(List<String> paths, String destFolder, boolean move) {
        File dest = resolve(destFolder);
        if (dest == null || !dest.isDirectory()) {
            return result(ERR_PATH_INVALID, "No folder " + destFolder);
        }
        for (String path : paths) {
            File src = resolve(path);
            if (src == null || !src.exists() || src.equals(root())) {
                return result(ERR_NOT_FOUND, "No file " + path);
            }
            File target = new File(dest, src.getName());
            // A folder cannot be copied or moved into itself or into any folder below it.
            if (src.isDirectory() && isInside(dest, src) && !target.equals(src)) {
                return result(ERR_PATH_INVALID, "Cannot put " + path + " into " + destFolder);
            }
            if (target.exists()) {
                if (move) {
                    return result(ERR_PATH_INVALID, src.getName() + " already exists in " + destFolder);
                }
                target = freeName(dest, src.getName());
            }
            try {
                if (move) {
                    // A plain rename is tried first; where it fails, for example across file
                    // systems, the tree is copied and then deleted.
                    if (!src.renameTo(target)) {
                        copy(src, target);
                        deleteTree(src);
                    }
                } else {
                    copy(src, target);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to " + (move ? "move " : "copy ") + src, e);
                return result(ERR_ACCESS_DENIED, e.getMessage());
            }
        }
        return result(OK, "");
    }

    /** "name (2).ext", "name (3).ext", ... : the first that does not exist in the folder. */
    private static File freeName(File folder, String name) {
        // For example "a.txt" gives "a (2).txt"; a leading dot does not start an extension, so
        // ".cfg" gives ".cfg (2)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2;; i++) {
            File f = new File(folder, base + " (" + i + ")" + ext);
            if (!f.exists()) {
                return f;
            }
        }
    }

    static String delete(List<String> paths) {
        for (String path : paths) {
            File f = resolve(path);
            if (f == null || !f.exists() || f.equals(root())) {
                return result(ERR_NOT_FOUND, "No file " + path);
            }
            if (!deleteTree(f)) {
                return result(ERR_ACCESS_DENIED, "Cannot delete " + path);
            }
        }
        return result(OK, "");
    }

    static String rename(String path, String newName) {
        File src = resolve(path);
        if (src == null || !src.exists() || src.equals(root())) {
            return result(ERR_NOT_FOUND, "No file " + path);
        }
        if (!isValidName(newName)) {
            return result(ERR_PATH_INVALID, "Invalid name " + newName);
        }
        File dst = new File(src.getParentFile(), newName);
        if (!newName.equals(src.getName()) && Arrays.asList(src.getParentFile().list()).contains(newName)) {
            return result(ERR_PATH_INVALID, newName + " already exists");
        }
        return src.renameTo(dst) ? result(OK, "") : result(ERR_ACCESS_DENIED, "Cannot rename " + path);
    }

    static String newFolder(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        if (!isValidName(name)) {
            return result(ERR_PATH_INVALID, "Invalid folder name " + name);
        }
        File dir = resolve(trimmed);
        if (dir == null) {
            return result(ERR_PATH_INVALID, "Invalid folder " + path);
        }
        if (dir.exists()) {
            return result(ERR_PATH_INVALID, name + " already exists");
        }
        return dir.mkdir() ? result(OK, "") : result(ERR_ACCESS_DENIED, "Cannot create " + path);
    }

    static String shareKey(String path) {
        JSONObject o = new JSONObject();
        File f = resolve(path);
        try {
            if (f == null || !f.isFile()) {
                o.put("status", ERR_PATH_INVALID);
            } else {
                o.put("fileKey", UUID.randomUUID().toString());
                o.put("status", OK);
            }
        } catch (JSONException e) {
            return null;
        }
        return o.toString();
    }

    private static String result(int status, String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            o.put("error", error);
        } catch (JSONException e) {
            return null;
        }
        if (status != OK) {
            Log.w(TAG, error);
        }
        return o.toString();
    }

    // ---------------------------------------------------------------- virtual channel

    static void handleChannel(Object fileSystem, int channel, String msg, int seqNo) {
        Log.i(TAG, "Channel " + channel + " #" + seqNo + ": " + msg);
        try {
            switch (channel) {
            case 0x27:
                call(fileSystem, "handleReturnedFileInfo", seqNo, fileInfo(new JSONObject(msg)));
                break;
            case 0x2B: {
                JSONObject o = new JSONObject(msg);
                int transId = o.getInt("TransId");
                int chunkId = o.getInt("ChunkId");
                byte[] data = readChunk(transId, chunkId);
                if (data != null) {
                    call(fileSystem, "handleReturnedFileChunk", transId, chunkId, data.length, data);
                }
                break;
            }
            case 0x30: {
                JSONObject o = new JSONObject(msg);
                int transId = o.getInt("transId");
                int error = startUpload(o);
                call(fileSystem, "handleReturnedUploadInit", transId, error);
                Upload upload = uploads.get(transId);
                // An upload with no chunks is finished here, since no chunk will arrive to finish
                // it.
                if (upload != null && upload.chunks == 0) {
                    finishUpload(fileSystem, transId, upload);
                }
                break;
            }
            case 0x2C:
                call(fileSystem, "receivePrinters", printers().toString());
                break;
            // A print request on the channel is only checked and logged, as with command 45, and
            // gets no answer.
            case 0x2D:
                JSONObject o = new JSONObject(msg);
                print(o.optString("PrinterName"), o.optString("FileName"));
                break;
            default:
                Log.w(TAG, "Channel " + channel + " is not served.");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Malformed message on channel " + channel + ": " + msg);
        }
    }

    static String fileInfo(JSONObject request) throws JSONException {
        String path = request.optString("filename", "");
        int chunkSize = request.optInt("chunksize", 51200);
        File f = resolve(path);
        JSONObject info = new JSONObject();
        info.put("fileName", path);
        if (f == null || !f.isFile() || chunkSize <= 0) {
            info.put("TransId", 0);
            info.put("Size", 0);
            info.put("Chunks", 0);
            info.put("status", f == null || f.isDirectory() ? ERR_PATH_INVALID : ERR_NOT_FOUND);
            return info.toString();
        }
        int transId = nextTransId++;
        downloads.put(transId, f);
        downloadChunkSizes.put(transId, chunkSize);
        long size = f.length();
        info.put("TransId", transId);
        info.put("Size", size);
        // The chunk count rounds up. 120000 bytes at the default 51200 gives (120000 + 51199) /
        // 51200 = 3 chunks, and readChunk cuts the last one to 17600 bytes.
        info.put("Chunks", (int) ((size + chunkSize - 1) / chunkSize));
        info.put("status", OK);
        return info.toString();
    }

    static byte[] readChunk(int transId, int chunkId) {
        File f = downloads.get(transId);
        if (f == null) {
            Log.w(TAG, "Unknown download " + transId);
            return null;
        }
        int chunkSize = downloadChunkSizes.get(transId);
        long offset = (long) chunkId * chunkSize;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (chunkId < 0 || offset >= in.length()) {
                Log.w(TAG, "No chunk " + chunkId + " in " + f);
                return null;
            }
            byte[] data = new byte[(int) Math.min(chunkSize, in.length() - offset)];
            in.seek(offset);
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read " + f, e);
            return null;
        }
    }

    private static final class Upload {
        File target;
        int chunks;
        int chunkSize;
        String md5;
        boolean[] received;
        int receivedCount;
    }

    static int startUpload(JSONObject o) throws JSONException {
        String destination = o.optString("destination", "");
        // Only the last segment of the sender's name is kept, so C:\docs\a.txt becomes "a.txt".
        String name = new File(o.optString("filename", "").replace('\\', '/')).getName();
        File folder = resolve(destination);
        if (folder == null || !folder.isDirectory() || !isValidName(name)) {
            Log.w(TAG, "Cannot upload " + name + " to " + destination);
            return ERR_PATH_INVALID;
        }
        Upload upload = new Upload();
        upload.target = new File(folder, name);
        upload.chunks = o.optInt("chunks", 0);
        upload.chunkSize = o.optInt("chunkSize", 32 * 1024);
        upload.md5 = o.optString("md5Hash", "");
        upload.received = new boolean[upload.chunks];
        try (RandomAccessFile out = new RandomAccessFile(upload.target, "rw")) {
            // Creates the target, or truncates it, to the announced size up front, so an older and
            // longer file leaves no tail after the chunks land.
            out.setLength(o.optLong("size", 0));
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + upload.target, e);
            return ERR_ACCESS_DENIED;
        }
        uploads.put(o.getInt("transId"), upload);
        return OK;
    }

    static void handleUploadChunk(Object fileSystem, int transId, int chunkId, byte[] data) {
        Upload upload = uploads.get(transId);
        if (upload == null || chunkId < 0 || chunkId >= upload.chunks) {
            Log.w(TAG, "Unexpected upload chunk " + chunkId + " of " + transId);
            return;
        }
        int error = OK;
        try (RandomAccessFile out = new RandomAccessFile(upload.target, "rw")) {
            out.seek((long) chunkId * upload.chunkSize);
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + upload.target, e);
            error = ERR_ACCESS_DENIED;
        }
        // A chunk sent twice is written again but counted once. The upload finishes when every
        // chunk has been written without error at least once.
        if (error == OK && !upload.received[chunkId]) {
            upload.received[chunkId] = true;
            upload.receivedCount++;
        }
        call(fileSystem, "handleReturnedChunkConfirmation", transId, error, chunkId);
        if (upload.receivedCount == upload.chunks) {
            finishUpload(fileSystem, transId, upload);
        }
    }

    private static void finishUpload(Object fileSystem, int transId, Upload upload) {
        uploads.remove(transId);
        int error = OK;
        try {
            if (!md5(upload.target).equalsIgnoreCase(upload.md5)) {
                Log.w(TAG, "MD5 of " + upload.target + " does not match.");
                error = ERR_FILE_CORRUPTED;
            }
        } catch (IOException e) {
            error = ERR_UNKNOWN;
        }
        Log.i(TAG, "Uploaded " + upload.target);
        call(fileSystem, "handleReturnedUploadFinishedConfirmation", transId, error);
    }

    // ---------------------------------------------------------------- helpers

    /** The file of a remote path, or null when the path leaves the served folder. */
    static File resolve(String path) {
        File root = root();
        String rel = virtualPath(path);
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        try {
            File f = rel.length() == 0 ? root : new File(root, rel).getCanonicalFile();
            // After canonical form, a path that climbs out lies outside the root and gives null,
            // which the commands answer as invalid or not found. For example, "/../x" becomes the
            // root's parent plus x.
            return isInside(f, root) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String virtualPath(String path) {
        return path == null ? "" : path.replace('\\', '/');
    }

    private static String toVirtual(File f) {
        String root = root().getPath();
        String path = f.getPath().substring(root.length()).replace(File.separatorChar, '/');
        return path.startsWith("/") ? path : "/" + path;
    }

    private static boolean isInside(File f, File folder) {
        for (File p = f; p != null; p = p.getParentFile()) {
            if (p.equals(folder)) {
                return true;
            }
        }
        return false;
    }

    static boolean isValidName(String name) {
        if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdir()) {
                throw new IOException("Cannot create " + dst);
            }
            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    copy(new File(src, child), new File(dst, child));
                }
            }
        } else {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return f.delete();
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void putIntLowFirst(byte[] a, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // For example, 300 (0x12C) is stored as 2C 01 00 00.
            a[at + i] = (byte) (v >>> (8 * i));
        }
    }

    /** A PNG of one colour, RGB 8 bit. */
    static byte[] solidPng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                // Each PNG scanline starts with its filter type byte, left 0 for no filtering,
                // followed by three bytes per pixel.
                byte[] row = new byte[1 + 3 * width];
                for (int x = 0; x < width; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The PNG CRC covers the chunk type and data, not the length.
        out.writeInt((int) crc.getValue());
    }

    private static void later(final Runnable job) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // An interrupted wait drops the job unanswered. A RuntimeException from a job
                    // is logged, so the worker goes on with the next job.
                    Thread.sleep(LATENCY_MS);
                    job.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Command failed.", e);
                }
            }
        });
    }

    /** Calls the app's public callback method of that name on the receiver. */
    private static void call(Object receiver, String method, Object... args) {
        if (receiver == null) {
            Log.w(TAG, "No receiver for " + method);
            return;
        }
        // The first public method with that name and parameter count is called. Parameter types
        // are not compared, and reflection unboxes Integer arguments for int parameters.
        for (Method m : receiver.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.invoke(receiver, args);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "Callback " + method + " failed.", e.getCause() != null ? e.getCause() : e);
                }
                return;
            }
        }
        Log.w(TAG, receiver.getClass().getName() + " has no " + method);
    }
}
