package com.zennorel.tagger.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.zennorel.tagger.AndroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public final class StorageHelper {
	
	/**
	 * Tree URIs for the storage access framework exist only from API 21, so older devices only
	 * ever use plain java.io.
	 */
	private static boolean useDocumentsApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	
	public AndroidApp context;
	
	public StorageHelper(AndroidApp context) {
		this.context = context;
	}

	/** 
	 * Copy file using storage access framework and java streams. 
	 * @param src source file
	 * @param dst destination file
	 * @return true if all operation completed successfully 
	 */
	public final boolean copyFile(File src, File dst) {
		FileInputStream inStream = null;
		OutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		// Tries a direct write first. The document tree is used only when the destination can't be
		// opened directly, and only on API 21+ with a granted tree.
		try {
			inStream = new FileInputStream(src);
			// First try the normal way
			if (isWritable(dst)) {
				// standard way
				outStream = new FileOutputStream(dst);
				inChannel = inStream.getChannel();
				outChannel = ((FileOutputStream) outStream).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} else {
				// Storage Access Framework
				if (useDocumentsApi) {
					DocumentFile targetDocument = findDocumentFile(dst);
					if (targetDocument != null) {
						outStream = context.getContentResolver().openOutputStream(targetDocument.getUri());
						if (outStream == null) {
							return false;
						}
						// Copies in 4 KB chunks because this stream has no channel for transferTo.
						byte[] buffer = new byte[4096];
						int len;
						while ((len = inStream.read(buffer)) != -1){
						  outStream.write(buffer,0,len);
						}
					} else {
						return false;
					} 
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			Log.e("foo", "Error when copying file from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath(), e);
			return false;
		} finally {
			// Each close has its own try, so a null or failing stream doesn't skip closing the
			// rest.
			try {inStream.close();} catch (Exception e) {}
			try {outStream.close();} catch (Exception e) {}
			try {inChannel.close();} catch (Exception e) {}
			try {outChannel.close();} catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Delete a file using storage access framework
	 * @param src source file
	 * @return true for success
	 * @throws FileNotFoundException
	 */
	public final boolean deleteFile(File src) throws FileNotFoundException {
		// When the plain delete fails before API 21, a file that no longer exists still counts as
		// deleted.
		if (src.delete()) {
			return true;
		} else {
			if (useDocumentsApi) {
				DocumentFile targetDocument = findDocumentFile(src);
				if (targetDocument != null && targetDocument.delete()) {
					return true;
				} 
			} else {
				if (!src.exists()) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Check if a file can be written.
	 * @param src file
	 * @return true if the file is writable.
	 */
	public static boolean isWritable(File src) {
		// Opens in append mode so existing content is never truncated. A file created only by this
		// probe is deleted again afterwards.
		boolean existedBefore = src.exists();
		try {
			FileOutputStream out = new FileOutputStream(src, true);
			try { out.close(); } catch (IOException e) {}
		} catch (FileNotFoundException e) {
			return false;
		}
		boolean writable = src.canWrite();
		if (!existedBefore) {
			src.delete();
		}
		return writable;
	}
	
	/**
	 * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard on Android 5). If the file is not existing, it is created,
	 * together with missing parent directories.
	 * 
	 * @param currentFolder The file.
	 */
	private DocumentFile findDocumentFile(File currentFolder) throws FileNotFoundException {
		Uri rootUri = context.getPersistedUri();
		if (rootUri == null) {
			return null;
		}
		
		// start with root of SD card and then parse through document tree.
		String fullPath;
		try {
			fullPath = currentFolder.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
		
		// tree document id has the form "volume:path"
		String[] idParts = DocumentsContract.getTreeDocumentId(rootUri).split(":");
		// The volume path is null for an unknown volume id. In that case the base falls back to
		// the root, without its separator as for a known volume, so the whole path is relative.
		String fullBasePath = getVolumePath(idParts.length > 0 ? idParts[0] : null);
		if (fullBasePath == null) {
			fullBasePath = "";
		} else {
			if (fullBasePath.endsWith(File.separator)) {
				fullBasePath = fullBasePath.substring(0, fullBasePath.length() - 1);
			}
			String[] pathParts = DocumentsContract.getTreeDocumentId(rootUri).split(":");
			String documentPath;
			if (pathParts.length >= 2 && pathParts[1] != null) {
				documentPath = pathParts[1];
			} else {
				documentPath = File.separator;
			}
			if (documentPath.endsWith(File.separator)) {
				documentPath = documentPath.substring(0, documentPath.length() - 1);
			}
			if (documentPath.length() > 0) {
				if (documentPath.startsWith(File.separator)) {
					fullBasePath = fullBasePath + documentPath;
				} else {
					fullBasePath = fullBasePath + File.separator + documentPath;
				}
			}
		}

		if (!fullPath.startsWith(fullBasePath)) {
			return null;
		}
		String relativePath = fullPath.substring(fullBasePath.length() + 1);
		
		DocumentFile document = null;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			document = DocumentFile.fromTreeUri(context, rootUri);
		}

		// Walks the path one segment at a time from the tree root. Only the last segment is given
		// a MIME type, derived from its name.
		String[] parts = relativePath.split("\\/");
		for (int i = 0; i < parts.length; i++) {
			DocumentFile nextDocument = document.findFile(parts[i]);

			if (nextDocument == null) {
				if (i < parts.length - 1) {
					nextDocument = document.createDirectory(parts[i]);
				} else {
					nextDocument = document.createFile(MimeTypeHelper.getMimeType(parts[i]), parts[i]);
				}
			}
			document = nextDocument;
		}
		return document;
	}

	/**
	 * Reads the volume list by reflection, matching id "primary" to the primary volume and any
	 * other id to a volume UUID. Any reflection failure yields null.
	 */
	private String getVolumePath(String volumeId) {
		if (!useDocumentsApi) {
			return null;
		}
		
		try {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Object result = getVolumeList.invoke(sm);
			
			for (int i = 0; i < Array.getLength(result); i++) {
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

				// primary volume?
				if (primary && "primary".equals(volumeId))
					return (String) getPath.invoke(storageVolumeElement);

				// other volumes?
				if (uuid != null) {
					if (uuid.equals(volumeId))
						return (String) getPath.invoke(storageVolumeElement);
				}
			}

			// not found.
			return null;
		} catch (Exception ex) {
		}

		// not found.
		return null;
	}

	/**
	 * Returns false rather than throwing, for example when the file is on no known storage device.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isRemovable(File file) {
		boolean removable = false;
		try {
			removable = Environment.isExternalStorageRemovable(file);
		} catch (Exception e) { }
		return removable;
	}
}
