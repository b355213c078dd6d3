package com.melrofen.fmount.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether the first storage root can be written through the Storage Access Framework tree
 * URI stored under the "sdcard_uri" preference, and reports denial through the callback.
 */
public class SdcardAccessChecker implements Runnable {
	
	public interface WriteCheckCallback {
		public void onAccessDenied();
	}
	
	WriteCheckCallback callback;
	Context context;
	
	public SdcardAccessChecker(Context ctx, WriteCheckCallback callback) {
		context = ctx;
		this.callback = callback;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getVolumeIdFromTreeUri(final Uri treeUri) {
		try {
			final String docId = DocumentsContract.getTreeDocumentId(treeUri);
			final String[] split = docId.split(":");
			if (split.length > 0)
				return split[0];
			else
				return null;
		} catch(IllegalArgumentException e) {
			MountUtils.debugLog("Illegal arguments exception in getvolumefromtreeuri");
			return null;
		}
	}
	
	/**
	 * Looks up the mount path of a volume through hidden StorageVolume methods found by
	 * reflection. Any reflection failure, or an API level below 21, returns null.
	 */
	private String getVolumePathByUuid(String uuid) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return null;
		try {
             StorageManager storage = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
             Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
             Method getVolumeList = storage.getClass().getMethod("getVolumeList");
             Method getUuid = storageVolumeClazz.getMethod("getUuid");
             Method getPath = storageVolumeClazz.getMethod("getPath");
             Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
             Object result = getVolumeList.invoke(storage);

             final int length = Array.getLength(result);
             for (int i = 0; i < length; i++) {
                 Object storageVolumeElement = Array.get(result, i);
                 String sUuid = (String) getUuid.invoke(storageVolumeElement);
                 Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                 // primary volume?
                 if (primary && "primary".equals(uuid))
                     return (String) getPath.invoke(storageVolumeElement);

                 // other volumes?
                 if (sUuid != null && sUuid.equals(uuid))
                     return (String) getPath.invoke(storageVolumeElement);
             }
             // not found.
             return null;
         } catch (Exception e) {
             return null;
         }
	}
	
	/**
	 * Counts as success when there is no usable first root, since in that case there is nothing to
	 * test. Otherwise it succeeds only if the test folder could be created through the tree and
	 * then deleted.
	 */
	private boolean testWriteAccess() {
		final String roots[] = SystemHelper.getStorageRoots(context, false);
		boolean isSuccess = false;
		if (roots != null && roots.length > 0 && !roots[0].equals("/") && !roots[0].contains("media_rw")) {
			File folderToCreate = new File(roots[0] + "/FolderMount_testFolder");
			DocumentFile testFile = getDocumentFile(folderToCreate, true, false);
			if (testFile == null) {
				MountUtils.debugLog("Write operation has failed!");
				return false;
			}
			if (folderToCreate.exists()) {
				MountUtils.debugLog("Deleting folder");
				// Clean the folder up..
				isSuccess = testFile.delete();
				MountUtils.debugLog("Success is: " + isSuccess);
			}
		} else {
			isSuccess = true;
		}
		return isSuccess;		
	}
	
	/**
	 * Turns a tree URI into a file system path, or null when the volume cannot be resolved. For
	 * example, volume path "/storage/1234-ABCD" with the tree "1234-ABCD:Music"
	 * gives "/storage/1234-ABCD/Music".
	 */
	private String getRootPathFromUri(final Uri treeUri) {
		if (treeUri == null) return null;
		String path;
	    final String volumeId = getVolumeIdFromTreeUri(treeUri);
	    if(volumeId == null) {
	        path = null;
	    } else {
	        path = getVolumePathByUuid(volumeId);
	        if(path != null) {
		        if (path.endsWith(File.separator))
		        	path = path.substring(0, path.length() - 1);
	        	String removedStart = getRelativePathFromUri(treeUri);
	        	if (removedStart.endsWith(File.separator))
		        	removedStart = removedStart.substring(0, removedStart.length() - 1);
	        	if (removedStart.length() > 0) {
		            if (removedStart.startsWith(File.separator)) 
		            	path += removedStart;
		            else 
		            	path += File.separator + removedStart;
	        	}
	        }
	    }
	    return path;
	}
	
	private void notifyCallback() {
		callback.onAccessDenied();
	}
	
	/**
	 * Extract the 'childPath'-part of a Tree-Uri.
	 * @param treeUri The Tree-Uri to extract the 'childPath'-part from.
	 * @return The 'childPath'-part of the Tree-Uri or File.separator if none is present. Never null.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getRelativePathFromUri(final Uri treeUri) {
	    final String docId = DocumentsContract.getTreeDocumentId(treeUri);
	    final String[] split = docId.split(":");
	    if (split.length >= 2) {
	        final String path = split[1];
	        if (path != null)
	            return path;
	        else
	            return File.separator;
	    } else {
	        return File.separator;
	    }
	}
	
	/**
	 * Get a list of external SD card paths. (Kitkat or higher.)
	 * @return A list of external SD card paths.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String[] getExternalStoragePaths() {
	    List<String> paths = new ArrayList<String>();
	    // Every directory other than the primary one is taken to be on a removable volume. Its
	    // root is the part before "/Android/data".
	    for (File file : context.getExternalFilesDirs("external")) {
	        if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
	            int index = file.getAbsolutePath().lastIndexOf("/Android/data");
	            if (index < 0) {
					MountUtils.debugLog("Unexpected external file dir: " + file.getAbsolutePath());
	            } else {
	                String path = file.getAbsolutePath().substring(0, index);
	                try {
	                    path = new File(path).getCanonicalPath();
	                } catch (IOException e) {
	                    // Keep non-canonical path.
	                }
	                paths.add(path);
	            }
	        }
	    }
	    return paths.toArray(new String[paths.size()]);
	}
	
	/**
	 * Walks the granted tree from its root down to the file, creating missing folders when
	 * createDirs is set and creating the last part as a directory or a binary file. Returns null
	 * when the file lies outside the tree, is the base folder itself, or a step fails.
	 */
	public DocumentFile getDocumentFile(final File file, final boolean isDirectory, boolean createDirs) {
        String baseFolder;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uriStr = prefs.getString("sdcard_uri", "");
        Uri treeUri = Uri.parse(uriStr);
        
        String originalDirectory = null;
        try {
			originalDirectory = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
        
        baseFolder = getRootPathFromUri(treeUri);
        
        // Only use the tree uri root if it contains the file (or is the file itself).
        if (baseFolder == null 
        		|| !(originalDirectory + File.separator).startsWith(baseFolder + File.separator)) {
        	baseFolder = null;
        }
        
        DocumentFile document;
        
        if (baseFolder == null && getRelativePathFromUri(treeUri).equals(File.separator)) {
            // Find the external storage root containing the file instead; this fits only a tree
            // that is a whole volume, whose paths are relative to that volume's root.
        	baseFolder = findVolumeRoot(file);
        }

        if (baseFolder == null || originalDirectory.equals(baseFolder)) { 
        	return null; //<--- If still null, or the file is the base folder itself, fail.. 
        } else {
        	// The "+1" skips the separator.
        	String relativePath = originalDirectory.substring(baseFolder.length() + 1);
        	document = DocumentFile.fromTreeUri(context, treeUri);
        	MountUtils.debugLog("Name ? : " + document.getName());
            // start with root of SD card and then parse through document tree.
        	if (document.getName() == null)
        		document = null;
        	else {
        		String[] parts = relativePath.split("\\/");
        		for (int i = 0; i < parts.length; i++) {
        			DocumentFile nextDocument = document.findFile(parts[i]);
        			if (nextDocument == null) {
        				if (i < parts.length - 1) {
        					if (createDirs) {
        						nextDocument = document.createDirectory(parts[i]);
        					} else {
        						return null;
        					}
        				}
        				else if (isDirectory) {
        					nextDocument = document.createDirectory(parts[i]);
        				}
        				else {
        					try {
        						nextDocument = document.createFile("application/octet-stream", parts[i]);
        					} catch (SecurityException e) {
        						MountUtils.debugLog("Security exception. couldn't write to file!");
        						return null;
        					}
        				}
        			}
        			if (nextDocument == null) {
        				return null;
        			}
        			document = nextDocument;
        		}
        	}        	
        }  
        return document;
    }
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public String findVolumeRoot(final File file) {
	    String[] sdCardDir = getExternalStoragePaths();
		String volumePath = null;
		try {
			for (String s : sdCardDir) {
				// This is a prefix match, so "/storage/ab" would also match "/storage/abc". The
				// first path in the list that matches wins.
				if (file.getCanonicalPath().startsWith(s)) {
					volumePath = s;
					break;
				}
			}
		} catch (IOException e) {
			volumePath = null;
		}
		return volumePath;
	}

	@Override
	public void run() {
		final String roots[] = SystemHelper.getStorageRoots(context, false);
		// test if we can write to external storage, if not give the user a popup to fix this.
		boolean isSuccess;
		// An empty "sdcard_uri" means no tree has been granted yet, so denial is reported without
		// trying to write.
		if (roots != null && !roots[0].equals("/")
				&& !roots[0].contains("media_rw")
				&& PreferenceManager.getDefaultSharedPreferences(context).getString("sdcard_uri", "").equals("")) {
			// No sd card tree uri has been granted yet.
			notifyCallback();
		} else {
			isSuccess = testWriteAccess();
			if (!isSuccess) {
				notifyCallback();
			} else {
				MountUtils.debugLog("Everything seems to be fine!");
			}
		}
	}	
}
