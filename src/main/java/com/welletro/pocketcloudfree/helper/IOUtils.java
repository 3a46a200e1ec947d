package com.welletro.pocketcloudfree.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.asynctask.CalculateMD5AndStartUpLoad;
import com.welletro.pocketcloudfree.asynctask.InitVirtualWyseChannel;
import com.welletro.pocketcloudfree.asynctask.LocalFileSearch;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.FileSystem;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.runnables.EmailLauncher;
import com.welletro.pocketcloudfree.runnables.FileOpenerRunnable;
import com.welletro.pocketcloudfree.runnables.MmsLauncher;
import com.welletro.pocketcloudfree.runnables.SerializableRunnable;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Generic IO Helper class
 */
public class IOUtils {

	/**
	 * The syncrhonization lock for writing icons to disk
	 */
	public static Object iconWriteLock = new Object();

	private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t',
			'\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

	/**
	 * Returns a Bitmap icon for the given icon file name
	 * 
	 * @param path
	 *            - the final file path for the icon
	 * @return The Bitmap object of the icon
	 */
	public static Bitmap getIcon(String path) throws OutOfMemoryError {
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeFile(IOUtils.getIconRoot().getAbsolutePath() + "/"
					+ path);
		} catch (OutOfMemoryError e) {
			LogWrapper.e("Failed to decode icon, low memory!", e);
		} catch (Exception e) {
			LogWrapper.exception(e);
		}
		return result;
	}

	/**
	 * Writes an icon to disk
	 * 
	 * @param iconID
	 *            - the final file path for the icon
	 * @param map
	 *            - the bitmap object
	 * @return If successful or not
	 */
	public static boolean writeIcon(String iconID, Bitmap map) {
		synchronized (iconWriteLock) {
			try {
				final File fileRoot = IOUtils.getIconRoot();
				final FileOutputStream out = new FileOutputStream(
						fileRoot.getAbsolutePath() + "/" + iconID);
				map.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				return true;
			} catch (final Exception e) {
				LogWrapper.e("Failed to write " + iconID, e);
			}
			return false;
		}
	}

	/**
	 * Checks if an icon exists for a file path
	 * 
	 * @param path
	 *            - the final file path for an icon
	 * @return If the icon exists or not
	 */
	public static boolean hasIcon(String path) {
		synchronized (iconWriteLock) {
			return new File(getIconRoot() + "/" + path).exists();
		}
	}

	/**
	 * The root directory of all the icons
	 * 
	 * @return the icon directory, created if missing
	 */
	public static File getIconRoot() {
		final String path = getRoot().getAbsolutePath()
				+ "/.PocketCloud/icons";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * method to get the filename of the full path based on the passed
	 * separator
	 * 
	 * @param fullPath
	 *            - the full path of the file
	 * @param separatorType
	 *            - the separator type to be used
	 * @return the file name
	 */
	public static String filename(String fullPath, String separatorType) {
		int sepIndex = fullPath.lastIndexOf(separatorType);
		return fullPath.substring((sepIndex + 1), fullPath.length());
	} 

	/**
	 * method to get the filename of the full path based on the detect separator
	 * type
	 * 
	 * @param fullPath
	 *            - the full path of the file
	 * @return the file name
	 */
	public static String filename(String fullPath) {
		String separatorType = IOUtils.detectFileSeperatorType(fullPath);
		if (!separatorType.trim().equals("")) {
			int sepIndex = fullPath.lastIndexOf(separatorType);
			if (sepIndex == (fullPath.length() - 1)) {
				fullPath = fullPath.substring(0, fullPath.length() - 1);
				fullPath = fullPath.substring(fullPath.lastIndexOf(separatorType) + 1,
						fullPath.length());
			} else {
				fullPath = fullPath.substring((sepIndex + 1), fullPath.length());
			}
		}

		return fullPath;
	}

	/**
	 * get the file path to a file based on the passed separator
	 * 
	 * @param fullPath
	 *            - full path to the file
	 * @param separatorType
	 *            - the separator type to be used
	 * @return the filepath to the file
	 */
	public static String getFilePath(String fullPath, String separatorType) {

		if (!StringUtils.isEmpty(separatorType)) {
			int sepIndex = fullPath.lastIndexOf(separatorType);
			if (sepIndex < 0) {
				fullPath = null;
			} else {
				fullPath = fullPath.substring(0, sepIndex);
			}
		}
		return fullPath;
	}

	/**
	 * get the file path to a file
	 * 
	 * @param fullPath
	 *            - full path to the file
	 * @return - the filepath to the file
	 */
	public static String getFilePath(String fullPath) {
		String separatorType = IOUtils.detectFileSeperatorType(fullPath);
		if (!separatorType.trim().equals("")) {
			int sepIndex = fullPath.lastIndexOf(separatorType);
			fullPath = fullPath.substring(0, sepIndex);
		}
		return fullPath;
	}

	/**
	 * Fix the local io utils JSON path
	 * 
	 * @param input
	 *            - the input JSON file
	 * @return - the fixed path
	 */
	public static String fixLocalPath(JSONFile input) {

		String localSeperator = "";
		if (input.getHeader().getBf() != null)
			localSeperator = IOUtils.detectFileSeperatorType(input.getHeader()
					.getBf());

		if (input.getTG() != null && localSeperator.equals(""))
			localSeperator = IOUtils.detectFileSeperatorType(input.getTG());

		String localpath = "";
		String localroot = input.getHeader().getBf();
		String locallastClickedPath = input.getTG();

		if (localroot != null && !localroot.trim().equals("")) {
			localpath += localroot;
			// check if the last depth matches the separator
			if (!localpath.endsWith(localSeperator))
				localpath += localSeperator;
		}

		if (locallastClickedPath != null
				&& !locallastClickedPath.trim().equals(""))
			localpath += locallastClickedPath;

		return localpath;
	}

	/**
	 * Fix the remote JSON path
	 * 
	 * @param input
	 *            - the input remote JSON file
	 * @return - the fixed path
	 */
	public static String fixRemotePath(JSONFile input) {

		String remoteSeperator = IOUtils.detectFileSeperatorType(input
				.getFullPath());
		String remotepath = "";
		String remoteroot = input.getHeader().getBf();
		String remotelastClickedPath = input.getTG();

		if (remoteroot != null && !remoteroot.trim().equals("")) {
			remotepath += remoteroot;
			// check if the last depth matches the separator
			if (!remotepath.endsWith(remoteSeperator)) {
				remotepath += remoteSeperator;
			}
		}

		if (input.getFT() != 2 && remotelastClickedPath != null
				&& !remotelastClickedPath.trim().equals(""))
			remotepath += remotelastClickedPath;

		return remotepath;
	}

	/**
	 * Creates a new json file folder Item
	 * 
	 * @param f
	 *            - the file from which the item should be created
	 * @return the folder item
	 */
	public static JSONFile createNewFolderItem(File f, int hostID) {
		JSONFile file = convertFileToJson(f, hostID);
		file.setFT(3);
		file.setII(-2);
		return file;
	}

	/**
	 * convert the file to JSONFile
	 * 
	 * @param f
	 *            - the file to be converted
	 * @return the JSONFile, or null for hidden files
	 */
	public static JSONFile convertFileToJson(File f, int hostID) {
		JSONFile file = null;
		String localSeperator = IOUtils.detectFileSeperatorType(f
				.getAbsolutePath());
		String parentPath = IOUtils.getFilePath(f.getPath(), localSeperator);
		String fileName = IOUtils.filename(f.getPath(), localSeperator);
		Date d = new Date(f.lastModified());
		if (!fileName.startsWith(".")) {

			int fileType = (f.isDirectory()) ? 3 : 2;
			file = new JSONFile(0, fileType, 0, 0, -1, 0, 0, fileName,
					fileName, d, f.length(), 0, 0, parentPath, 0, hostID, null, null, "local");
		}
		return file;
	}

	/**
	 * convert the file to JSONFile for a search result
	 * 
	 * @param f
	 *            - the file to be converted
	 * @return the JSONFile, or null for hidden files
	 */
	public static JSONFile convertFileToJsonForSearch(File f, int hostID,
			String absRoot, String search,
			BrowserInterface browserInterface) {
		JSONFile file = null;
		String localSeperator = IOUtils.detectFileSeperatorType(f
				.getAbsolutePath());
		String parentPath = IOUtils.getFilePath(f.getPath(), localSeperator);
		String fileName = IOUtils.filename(f.getPath(), localSeperator);
		// search functionality in local
		if (!fileName.startsWith(".")) {

			int fileType = (f.isDirectory()) ? 3 : 2;
			file = new JSONFile(0, fileType, 0, 0, -1, 0, 0, fileName,
					fileName, null, f.length(), 0, 0, parentPath, 0,
					hostID, absRoot, search, "local");
		}
		return file;
	}

	/**
	 * convert the path to JSONFile
	 * 
	 * @param absolutePath
	 *            - the path to be converted
	 * @param isDirectory
	 *            - if the type is a directory
	 * @return the JSONFile, or null for empty paths and hidden files
	 */
	public static JSONFile convertFileToJson(String absolutePath,
			boolean isDirectory, int hostID, String mac) {
		JSONFile file = null;
		if (((absolutePath != null) && !absolutePath.equals(""))) {

			String localSeperator = IOUtils
					.detectFileSeperatorType(absolutePath);
			String parentPath = IOUtils
					.getFilePath(absolutePath, localSeperator);
			String fileName = IOUtils.filename(absolutePath, localSeperator);
			if (!fileName.startsWith(".")) {
				int fileType = (isDirectory) ? 3 : 2;
				file = new JSONFile(0, fileType, 0, 0, 0, 0, 0, fileName,
						fileName, null, 0L, 0, 0, parentPath, 0, hostID,
						parentPath, fileName, mac);
			}
		}

		return file;
	}

	/**
	 * copy the file to the destination path
	 * 
	 * @param src
	 *            - the source file
	 * @param dst
	 *            - the file where the source file needs to be copied
	 * @throws IOException
	 */
	public static void copyFileToDirectory(File src, File dst)
			throws IOException {
		if (src.isDirectory()) {
			if (!dst.exists()) {
				dst.mkdir();
			}

			String[] children = src.list();
			for (int i = 0; i < children.length; i++) {
				copyFileToDirectory(new File(src, children[i]), new File(dst,
						children[i]));
			}
		} else {
			if (!src.getAbsolutePath().equals(dst.getAbsolutePath())) {
				if (!src.exists())
					return;
				InputStream in = new FileInputStream(src);
				OutputStream out = null;
				try {
					out = new FileOutputStream(dst);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					try {
						in.close();
					} finally {
						if (out != null)
							out.close();
					}
				}
			}
		}

	}

	/**
	 * search for the file in the local system
	 * 
	 * @param directory
	 *            - the starting search directory
	 * @param att
	 *            - file access token
	 * @param searchTag
	 *            - the tag to be searched for
	 * @return a list of JSONFiles obtained from the search
	 */
	public static List<JSONFile> searchLocal(LocalFileSearch asyncTask,
			File directory, int att, String searchTag, int hostID, BrowserInterface browserInterface) {
		LogWrapper.i("Searching local device for " + searchTag);
		List<JSONFile> jsonfiles = new ArrayList<JSONFile>();
		if (searchTag != null && !searchTag.trim().equals("")) {
			searchLocalHelper(asyncTask, directory, jsonfiles, att, searchTag.toLowerCase(),
					hostID, browserInterface);
		}
		return jsonfiles;
	}

	/**
	 * helper function to perform the search operation
	 * 
	 * @param directory
	 *            - the starting search directory
	 * @param jsonfiles
	 *            - the current list of search results
	 * @param att
	 *            - file access token
	 * @param searchTag
	 *            - the tag to be searched for
	 */
	private static void searchLocalHelper(LocalFileSearch asyncTask,
			File directory, List<JSONFile> jsonfiles, int att, String searchTag,
			int hostID, BrowserInterface browserInterface) {
		if (asyncTask.isRunning()) {
			searchTag = searchTag.toLowerCase();
			if (directory.exists() && !directory.getName().startsWith(".")) {

				if (directory.getName().toLowerCase().contains(searchTag)) {
					jsonfiles.add(convertFileToJson(directory, hostID));
				}
				File[] localfiles = directory.listFiles();
				if (localfiles != null) {
					for (int i = 0; i < localfiles.length
							&& asyncTask.isRunning(); i++) {
						JSONFile jsonf = null;
						if (localfiles[i].isDirectory()
								&& !localfiles[i].isHidden()) {
							IOUtils.searchLocalHelper(asyncTask, localfiles[i],
									jsonfiles, att, searchTag, hostID, browserInterface);
						} else {
							if (localfiles[i].getName().toLowerCase()
									.contains(searchTag)
									&& !localfiles[i].isHidden()) {
								jsonf = convertFileToJson(localfiles[i], hostID);
								if (jsonf != null)
									jsonfiles.add(jsonf);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Function to delete directory in local file system
	 * 
	 * @param directory
	 * @return if the directory itself was deleted
	 */
	public static boolean deleteDirectory(File directory) {
		LogWrapper.e("delete directory");
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						IOUtils.deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	/**
	 * Function that detects the File Separator type: "/", "\" or the platform
	 * default when neither is present
	 * 
	 * @param path
	 *            - the full path of the file string
	 * @return - the separator type value
	 */
	public static String detectFileSeperatorType(String path) {

		return StringUtils.isEmpty(path) ? File.separator : path
				.contains("/") ? "/" : path.contains("\\") ? "\\" : File.separator;

	}
	
	
	/**
	 * Internal method to save data into the cache path
	 * @param o
	 * @param filename
	 * @return if the object was written
	 */
	public static boolean SerializeObject(Object o, String filename){
		// Kept in the app's own folder, where other apps cannot replace what is read back.
		File outFile = new File(FileSystem.APP_DATA_FOLDER, filename);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		if(outFile.exists()) outFile.delete();
		try{
			fos = new FileOutputStream(outFile);
			out = new ObjectOutputStream(fos);
			out.writeObject(o);
			out.close();
			fos.close();
			return true;
		}
		catch(Exception e){
			LogWrapper.exception(e);
			try{out.close();}catch(Exception ex){}
			try{fos.close();}catch(Exception ex){}
		}
		return false;
	}
	
	/**
	 * Internal method to read data from the cache path
	 * @param filename
	 * @return the read object, or null on failure
	 */
	public static Object DeSerializeObject(String filename){
		File inFile = new File(FileSystem.APP_DATA_FOLDER, filename);
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = new FileInputStream(inFile);
			in = new ObjectInputStream(fis);
			Object o = in.readObject();
			in.close();
			return o;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(fis);
		}
		return null;
	}
	
	/** Continues a paused file
	 * @param browserInterface - the browser interface
	 */
	public static void continueOperation(BrowserInterface browserInterface) {
		ActiveFile activeFile = QueueManager.getInstance().getSelectedFile();
		if (activeFile !=null) {
			activeFile.setFileState(ActiveFile.FileState.WAITING);
			activeFile.startOperation(browserInterface);
		} else {
			LogWrapper.v("Nothing to continue");
		}
	}
	
	public static void startOperation(ActiveFile activeFile, BrowserInterface browserInterFace) {
		if (QueueManager.getInstance().hasMoreToDownload()) {
			if (VirtualChannelWrapper.getInstance().shouldCreateWyseVirtualChannel(activeFile.getUri())) {
				activeFile.setFileState(ActiveFile.FileState.CONNECTING);
				LogWrapper.v("Starting operation for file: " + activeFile.toString());
				InitVirtualWyseChannel task = new InitVirtualWyseChannel(activeFile.getUri(),
						browserInterFace, activeFile.getFileShareKey());
				task.start();
			} else {
				activeFile = QueueManager.getInstance().getSelectedFile();
				if (activeFile !=null) {
					activeFile.setFileState(ActiveFile.FileState.WAITING);
					activeFile.startOperation(browserInterFace);
				}
			}
		}
	}
	
	
	public static String getUploadLocationFromJson(JSONFile whereToUpload) {
		String remotepath = "";
		String remoteSeperator = IOUtils.detectFileSeperatorType(whereToUpload
				.getFullPath());
		String remoteroot = whereToUpload.getHeader().getBf();
		String remotelastClickedPath = whereToUpload.getTG();

		if (remoteroot != null && !remoteroot.trim().equals("")) {
			remotepath += remoteroot;
			// check if the last depth matches the separator
			if (!remotepath.endsWith(remoteSeperator)) {
				remotepath += remoteSeperator;
			}
		}

		if (whereToUpload.getFT() != 2 && remotelastClickedPath != null
				&& !remotelastClickedPath.trim().equals(""))
			remotepath += remotelastClickedPath;

		return remotepath;
	}

	/**
	 * Handles download
	 * 
	 * @param mBrowserInterface
	 * @param action_name_id
	 */
	public static void handleDownload(BrowserInterface mBrowserInterface,
			File f, List<JSONFile> json, ActiveFile.Priority pri, int action_name_id) {
		for (JSONFile lastClickedJsonFile : json)
			if (lastClickedJsonFile.getFT() == 2) {
				LogWrapper.e(lastClickedJsonFile.toString());
				String filepath = lastClickedJsonFile.getHeader().getBf()
						+ lastClickedJsonFile.getTG();
				String localpath = FileSystem.getInstance().localPathConverter(
						f.getAbsolutePath(), filepath);
				startDownload(mBrowserInterface, localpath, filepath,
						lastClickedJsonFile, null, null, pri, action_name_id,
						lastClickedJsonFile.getHostID());
			}
	}
	
	public static void startUpload(JSONFile localFile, JSONFile remoteFile,
			BrowserInterface mBrowserInterface, ActiveFile.Priority priority,
			SerializableRunnable post, int action_name_id) {

		String location = IOUtils.getUploadLocationFromJson(remoteFile);
		ActiveFile file = new ActiveFile(localFile.getFN(),
				localFile.getII(),
				localFile.getDate(),
				localFile.getFullPath(),location,
				mBrowserInterface.getBrowserHandler(), null, post,
				ActiveFile.Operation.UPLOAD, location, priority,
				action_name_id, remoteFile.getHostID());
		QueueManager.getInstance().addFile(file);
		CalculateMD5AndStartUpLoad calculate = new CalculateMD5AndStartUpLoad(
				mBrowserInterface, file);
		calculate.start();
		
		if(new File(file.getFixedNameForIO()).exists())
			LogWrapper.w("File already exists, the updated name will be"
					+ file.getFixedNameForIO());
		if(mBrowserInterface != null)
			mBrowserInterface.updateStatusUI(true);
	}

	// for MD5 checksum
	public static byte[] createChecksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		fis.close();
		return complete.digest();
	}

	// for MD5 checksum
	public static String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Removes sharing forbidden characters from the string
	 * 
	 * @param firstFile
	 * @return the name without the forbidden characters
	 */
	public static String stripInvalidChars(String firstFile) {
		for (char each : ILLEGAL_CHARACTERS) {
			String escaped = each + "";
			if (escaped.equals("?")) {
				escaped = "\\?";
			} else if (escaped.equals("*")) {
				escaped = "\\*";
			} else if (escaped.equals("\\")) {
				escaped = "\\\\";
			} else if (escaped.equals("|")) {
				escaped = "\\|";
			}

			firstFile = firstFile.replaceAll(escaped, "");
		}
		return firstFile;
	}

	/**
	 * This method handles download of any kind
	 * 
	 * @param mBrowserInterface
	 *            - the browser interface
	 * @param path
	 *            - the local path
	 * @param remotefilepath
	 *            - the remote file path
	 * @param lastClickedJsonFile
	 *            - the last clicked JSONFile
	 * @param pre
	 *            - run this runnable before downloading the file.
	 * @param post
	 *            - run this runnable after downloading the file.
	 */
	public static void startDownload(BrowserInterface mBrowserInterface,
			String path, String remotefilepath, JSONFile lastClickedJsonFile,
			SerializableRunnable pre, SerializableRunnable post,
			ActiveFile.Priority priority, int action_name_id, String mac) {
		String remotefileName = FileSystem.getInstance().getFileName(
				remotefilepath);
		LogWrapper.i("Starting download of " + remotefileName);
		LogWrapper.i("Downloading to " + path);
		ActiveFile file = new ActiveFile(remotefileName,
				lastClickedJsonFile.getII(), lastClickedJsonFile.getDate(), path,
				remotefilepath, mBrowserInterface.getBrowserHandler(), pre,
				post, ActiveFile.Operation.DOWNLOAD, null, priority,
				action_name_id, mac);
		QueueManager.getInstance().addFile(file);
		IOUtils.startOperation(file, mBrowserInterface);
		if(mBrowserInterface != null)
			mBrowserInterface.updateStatusUI(true);
	}

	/**
	 * Get the download home for the SDCard if it exists
	 * 
	 * @return the download directory, created if missing
	 */
	public static File getDownloadHome() {
		File f = null;
		if(DeviceUtils.isSDCardAvailable()){
			f = new File(Environment.getExternalStorageDirectory()
					.getAbsoluteFile() + "/PocketCloud");
		}
		else{
			f= new File(FileSystem.APP_DATA_FOLDER.getAbsoluteFile() + "/PocketCloud");
		}
		
		// Verify if the download home exists
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	public static File getRoot() {
		return DeviceUtils.isSDCardAvailable() ? Environment.getExternalStorageDirectory() : FileSystem.APP_DATA_FOLDER;
	}

	/**
	 * This method downloads the jsonfile and opens the file
	 * 
	 * @param f
	 *            - the file directory to download to
	 * @param file
	 *            - json file corresponding to the file to download
	 * @param mBrowserInterface
	 *            - the current browser interface
	 * @param action_name_id
	 *            - the message string to show when downloading
	 */
	public static void downloadAndOpen(File f, JSONFile file,
			BrowserInterface mBrowserInterface, int action_name_id, boolean deleteOnResume) {
		String localpath = FileSystem.getInstance().localPathConverter(
				f.getAbsolutePath(), file.getFullPath());
		String path = IOUtils.getFilePath(localpath);
		String sep = IOUtils.detectFileSeperatorType(localpath);
		String s = IOUtils.filename(localpath);
		String localFilePath;
		try {
			s = URLDecoder.decode(s);
			s = stripInvalidChars(s);
			localFilePath = path + sep + s;
		} catch (Exception e) {
			localFilePath = localpath;
		}
		FileOpenerRunnable launcher = new FileOpenerRunnable(mBrowserInterface,
				localFilePath, deleteOnResume);
		if (QueueManager.getInstance().isQueueEmpty()) {
			mBrowserInterface
					.showDownloadFileDialog(R.string.file_downlaod_message_for_view);
		}
		IOUtils.startDownload(mBrowserInterface, localFilePath,
				file.getFullPath(), file, null, launcher, ActiveFile.Priority.HIGH,
				action_name_id, file.getHostID());
	}

	/**
	 * This method downloads the jsonfile and email's the file
	 * 
	 * @param f
	 *            - the file directory to download to
	 * @param file
	 *            - json file corresponding to the file to download
	 * @param mBrowserInterface
	 *            - the current browser interface
	 * @param action_name_id
	 *            - the message string to show when downloading
	 */
	public static void downloadAndEmail(File f, JSONFile file,
			BrowserInterface mBrowserInterface, int action_name_id) {
		LogWrapper.e(file.toString());
		String localpath = FileSystem.getInstance().localPathConverter(
				f.getAbsolutePath(), file.getFullPath());
		String path = IOUtils.getFilePath(localpath);
		String sep = IOUtils.detectFileSeperatorType(localpath);
		String filename = IOUtils.filename(localpath);
		String fixename;
		try {
			filename = URLDecoder.decode(filename);
			filename = stripInvalidChars(filename);
			fixename = path + sep + filename;
		} catch (Exception e) {
			fixename = localpath;
		}
		EmailLauncher launcher = new EmailLauncher(mBrowserInterface, fixename);
		if (QueueManager.getInstance().isQueueEmpty()) {
			mBrowserInterface
					.showDownloadFileDialog(R.string.file_downlaod_message_for_view);
		}
		IOUtils.startDownload(mBrowserInterface, localpath,
				file.getFullPath(), file, null, launcher, ActiveFile.Priority.HIGH,
				action_name_id, file.getHostID());
	}

	public static void downloadAndMms(File f, JSONFile file,
			BrowserInterface mBrowserInterface, int action_name_id) {
		LogWrapper.e(file.toString());
		String localpath = FileSystem.getInstance().localPathConverter(
				f.getAbsolutePath(), file.getFullPath());
		String path = IOUtils.getFilePath(localpath);
		String sep = IOUtils.detectFileSeperatorType(localpath);
		String filename = IOUtils.filename(localpath);
		String fixename;
		try {
			filename = URLDecoder.decode(filename);
			filename = stripInvalidChars(filename);
			fixename = path + sep + filename;
		} catch (Exception e) {
			fixename = localpath;
		}
		MmsLauncher launcher = new MmsLauncher(mBrowserInterface, fixename);
		if (QueueManager.getInstance().isQueueEmpty()) {
			mBrowserInterface
					.showDownloadFileDialog(R.string.file_downlaod_message_for_view);
		}
		IOUtils.startDownload(mBrowserInterface, localpath,
				file.getFullPath(), file, null, launcher, ActiveFile.Priority.HIGH,
				action_name_id, file.getHostID());
	}

	/**
	 * Determine if the file name is a duplicate Primarily used for adding
	 * duplicate count in the form of (Image(1).png)
	 * 
	 * @param name
	 *            - current file name
	 * @return - the new file name
	 */
	public static String handleParent(String name) {
		int l = name.lastIndexOf('(');
		int r = name.lastIndexOf(')');
		if (l > -1 && r > -1 && l < r) {
			try {
				String number = name.substring(l + 1, r);
				int copyNumber = Integer.parseInt(number);
				copyNumber++;
				String start = name.substring(0, l);
				String end = name.substring(r + 1, name.length());
				return start + "(" + copyNumber + ")" + end;
			} catch (Exception e) {
				LogWrapper.e(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Create a new name given that the old name cannot be used
	 * 
	 * @param name
	 *            - the old name
	 * @return - the new name
	 */
	public static String createNewName(String name) {
		int index = name.lastIndexOf('.');
		if (index > -1) {
			String firstpart = name.substring(0, index);
			String parent = IOUtils.handleParent(firstpart);
			if (parent != null) {
				name = parent + name.subSequence(index, name.length());
			} else {
				name = firstpart + "(0)"
						+ name.substring(index, name.length());
			}
			if (new File(name).exists()) {
				name = IOUtils.createNewName(name);
			}
		} else {
			String parent = IOUtils.handleParent(name);
			if (parent != null) {
				name = parent;
			} else {
				name = name + "(0)";
			}
			if (new File(name).exists()) {
				name = IOUtils.createNewName(name);
			}
		}
		return name;
	}

	/** Closes the stream if there is one; a failure to close is only logged. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogWrapper.exception(e);
			}
		}
	}
}
