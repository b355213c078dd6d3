/*
 * Copies a single file or a whole directory tree between local File paths and storage-access
 * DocumentFile trees, in any mix of the two. copyFile wraps each end in a FileNode, choosing a
 * document when running on Marshmallow or later and the canonical path lies under sdcardPrefix,
 * and then copyNode walks the source recursively. A target node for a document child that does not
 * exist yet holds its parent's document plus a pendingName, and the child is created only when
 * openOutput or createDirectory is called.
 */
package com.melrofen.fmount.utils;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class FileCopier {

  /**
   * Read by FileNode, an inner class, to open document streams through the content resolver.
   */
  Context context;

  public class FileNode {
    DocumentFile document;
    DocumentFile[] children;
    HashMap<String, DocumentFile> childMap;
    File file;

    /**
     * Chooses whether file or document backs the node; the other field stays null.
     */
    private boolean isLocal = false;
    /**
     * Set only for a document child that was not found at construction; document then still points
     * at the parent folder, so getName returns the parent's name.
     */
    String pendingName;

    /**
     * Caches the directory's children by name; if two children share a name, the one listed last
     * wins.
     */
    public FileNode(DocumentFile documentFile) {
      isLocal = false;
      document = documentFile;
      if (documentFile.isDirectory()) {
        children = documentFile.listFiles();
        childMap = new HashMap<String, DocumentFile>();
        for (DocumentFile child : children) {
          childMap.put(child.getName(), child);
        }
      }
    }

    public FileNode(File file) {
      isLocal = true;
      this.file = file;
    }

    /**
     * Builds the node for name inside parent, matching the parent's kind; a document lookup goes
     * through the parent's child cache.
     */
    public FileNode(FileNode parent, String name) {
      isLocal = false;
      if (parent.isLocal) {
        file = new File(parent.getFile(), name);
        isLocal = true;
      } else {
        document = parent.getDocumentFile();
        long now = System.currentTimeMillis();

        DocumentFile foundFile = parent.findChild(name);

        MountUtils.debugLog("Time it took to find file in constructor: " + (System.currentTimeMillis() - now));

        if (foundFile != null) {
          document = foundFile;
        } else {
          // Remember the name so the child can be created later
          pendingName = name;
        }
      }
    }

    /**
     * Builds the name cache on the first call and reuses it afterwards, so children added later
     * are not seen until childMap is reset, as createDirectory does.
     */
    public DocumentFile findChild(String name) {
      if (childMap == null) {
        // Create the list and populate it.
        children = document.listFiles();
        childMap = new HashMap<String, DocumentFile>();
        for (DocumentFile child : children) {
          childMap.put(child.getName(), child);
        }
      }
      return childMap.get(name);
    }

    public boolean exists() {
      if (isLocal) {
        return file.exists();
      } else if (pendingName != null) {
        // This node only exists if it is among the children.
        return findChild(pendingName) != null;
      }
      // exists as a document
      return document.exists();
    }

    /**
     * Children are wrapped with the standalone constructors, so they never carry a pendingName.
     */
    public FileNode[] listChildren() {
      FileNode[] retVal;
      if (isLocal) {
        File[] children = file.listFiles();
        retVal = new FileNode[children.length];
        for (int i = 0; i < retVal.length; i++) {
          retVal[i] = new FileNode(children[i]);
        }
      } else {
        DocumentFile[] children = document.listFiles();
        retVal = new FileNode[children.length];
        for (int i = 0; i < retVal.length; i++) {
          retVal[i] = new FileNode(children[i]);
        }
      }
      return retVal;
    }

    public boolean isDirectory() {
      if (isLocal) {
        return file.isDirectory();
      } else {
        return document.isDirectory();
      }
    }

    /** Tries to create a directory and updates itself. */
    public boolean createDirectory() {
      // For a document node, the new folder replaces the parent: the parent's cached children
      // and the pending name no longer apply to it.
      boolean state = false;
      if (isLocal) {
        state = file.mkdir();
      } else {
        // The new folder is created inside the parent held in document and then replaces it as
        // this node's document.
        document = document.createDirectory(pendingName);
        // Reports false when there was no pending name or when creation returned null.
        state = pendingName != null && document != null;
        childMap = null;
        pendingName = null;
      }
      return state;
    }

    public String getName() {
      if (isLocal) {
        return file.getName();
      }
      return document.getName();
    }

    public File getFile() {
      return file;
    }

    public DocumentFile getDocumentFile() {
      return document;
    }

    public InputStream openInput() throws FileNotFoundException {
      InputStream input = null;
      if (isLocal) {
        input = new FileInputStream(file);
      } else {
        input = context.getContentResolver().openInputStream(document.getUri());
      }

      return input;
    }

    public OutputStream openOutput() throws FileNotFoundException {
      OutputStream output = null;
      if (isLocal) {
        output = new FileOutputStream(file);
      } else {
        MountUtils.debugLog("I  have a child? " + pendingName + " what is my name?" + getName());
        // With no pending name the document already exists, so its content is opened for writing
        // directly.
        if (pendingName == null) {
          output = context.getContentResolver().openOutputStream(document.getUri());
        } else {
          long now = System.currentTimeMillis();
          // The pending child is created as a generic binary file under the parent, and then its
          // new URI is opened.
          DocumentFile documentFile = document.createFile("application/octet-stream", pendingName);
          output = context.getContentResolver().openOutputStream(documentFile.getUri());
          MountUtils.debugLog("Time spend for openOutputStream2 is: " + (System.currentTimeMillis() - now));
        }
      }
      return output;
    }
  }

  /** called when progress was made */
  public interface ProgressListener {
    /** called when a certain amount of bytes has been transferred */
    public void onProgress(long transferredBytes);
  }

  public FileCopier(Context context) {
    this.context = context;
  }

  /**
   * Streams a file in 8192-byte chunks, so a 20000-byte file reports 8192, 8192 and 3616 to the
   * listener. For a directory it makes sure the target folder exists and then recurses into each
   * child. It always returns false, and failures surface as IOException.
   */
  private boolean copyNode(FileNode fromNode, FileNode toNode, ProgressListener transferProgressListener)
      throws IOException {
    if (!fromNode.isDirectory()) {
      MountUtils.debugLog("Copying file: " + fromNode.getName());
      InputStream input = fromNode.openInput();
      OutputStream output = null;
      try {
        output = toNode.openOutput();

        byte[] buffer = new byte[8192];
        while (true) {
          int bytesRead = input.read(buffer);
          // read returns -1 at the end of the stream; a zero-length read also stops the loop.
          if (bytesRead <= 0) {
            break;
          }
          output.write(buffer, 0, bytesRead);

          if (transferProgressListener != null) {
            transferProgressListener.onProgress(bytesRead);
          }
        }
      } finally {
        // Input is always closed; output is closed only if openOutput assigned a stream.
        input.close();
        if (output != null) {
          output.close();
        }
      }
    } else {
      if (toNode.exists() || toNode.createDirectory()) {
        for (FileNode subFile : fromNode.listChildren()) {
          copyNode(subFile, new FileNode(toNode, subFile.getName()), transferProgressListener);
        }
      } else {
        // Thrown without a message when the target folder neither exists nor could be created.
        throw new IOException();
      }
    }
    return false;
  }

  public boolean copyFile(File fromFile, File toFile, String sdcardPrefix, ProgressListener transferProgressListener)
      throws IOException {

    FileNode baseFromFile = null;
    FileNode baseToFile = null;
    // Canonical paths are compared so that relative or symlinked paths still match the prefix.
    if (MountUtils.hasMarshmallow() && fromFile.getCanonicalPath().startsWith(sdcardPrefix)) {
      baseFromFile = new FileNode(new SdcardAccessChecker(context, null).getDocumentFile(fromFile, true, false));
    } else {
      baseFromFile = new FileNode(fromFile);
    }
    if (MountUtils.hasMarshmallow() && toFile.getCanonicalPath().startsWith(sdcardPrefix)) {
      baseToFile = new FileNode(new SdcardAccessChecker(context, null).getDocumentFile(toFile, true, false));
    } else {
      baseToFile = new FileNode(toFile);
    }

    return copyNode(baseFromFile, baseToFile, transferProgressListener);
  }
}
