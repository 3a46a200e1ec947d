/*
 * Maps a remote file entry to the local path it is saved under, and holds integer result codes
 * where zero is success and each failure is negative.
 */
package com.welletro.pocketcloudfree.fileoperations;

import android.os.Environment;

import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class FileOperations {
	public static final int SUCCESS = 0;
	public static final int ERR_FILERECORD_NOTFOUND = -103;
	public static final int ERR_FILE_CORRUPTED = -102;
	public static final int ERR_ACCESS_DENIED = -101;
	public static final int ERR_UNKNOWN_ERROR = -1;
	public static final int ERR_PATH_INVALID = -100;

	/**
	 * Uses external storage when an SD card is available and the app's private data folder
	 * otherwise, keeping only the last name of the remote path. For example, C:\docs\a.txt becomes
	 * a.txt under that root. FileSystem.initialize must have run first, because this uses the
	 * singleton and APP_DATA_FOLDER.
	 */
	public static String getLocalPath(JSONFile lastClickedJsonFile) {
		return ((DeviceUtils.isSDCardAvailable()) ? FileSystem.getInstance()
				.localPathConverter(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(),
						lastClickedJsonFile.getFullPath()) :
		FileSystem.getInstance()
						.localPathConverter(
								FileSystem.APP_DATA_FOLDER.getAbsolutePath(),
								lastClickedJsonFile.getFullPath()));
	}

}
