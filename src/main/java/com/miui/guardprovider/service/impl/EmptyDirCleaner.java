/*
 * Finds empty directories under external storage. It builds a TreeNode tree in a depth-first walk,
 * then flags each node whose subtree holds any non-directory entry. Unreadable or too-deep
 * directories are treated as non-empty, so they are never reported. Once the children are known,
 * each child without content under a parent that has content is counted. Its absolute path is
 * collected unless it matches the FileExplorer white list. The walk runs once, lazily, on the
 * first call to getEmptyDirList or emptyDirCount, and later calls reuse the cached results.
 */
package com.miui.guardprovider.service.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.provider.FileExplorer;

public class EmptyDirCleaner {
    private static final String EXTERNAL_DIR_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * Compared against the number of separators in the absolute path. Example:
     * "/storage/emulated/0/a" counts 4 and is scanned, while "/storage/emulated/0/a/b" counts 5
     * and is marked as containing a file.
     */
    private static final int MAX_DEPTH = 4;
    private boolean mDetected;
    private TreeNode mRootNode;
    private List<String> mEmptyDirList;
    private int mEmptyDirCount = 0;
    private Context mContext;
    
    public EmptyDirCleaner(Context context) {
        mRootNode = new TreeNode(new File(EXTERNAL_DIR_PATH));
        mRootNode.parentNode = mRootNode;
        mEmptyDirList = new ArrayList<String>();
        mContext = context;
    }

    /**
     * Later calls return the same list object without rescanning.
     */
    public List<String> getEmptyDirList() {
        if (!mDetected) {
            detect(mRootNode);
            mDetected = true;
        }

        return mEmptyDirList;
    }

    /**
     * The count includes white-listed directories, which are left out of the list, so it can
     * exceed the list's size.
     */
    public int emptyDirCount() {
        if (!mDetected) {
            detect(mRootNode);
            mDetected = true;
        }

        return mEmptyDirCount;
    }

    private void detect(TreeNode rootNode) {

        if (rootNode == null || rootNode.dir == null) {
            rootNode.containsFile = true;
            return;
        }
        
        // listFiles returns null for unreadable paths or non-directories. Such nodes count as
        // non-empty, so they are never reported.
        File[] files= rootNode.dir.listFiles();
        if (files == null ) {
            rootNode.containsFile = true;
            return;
        }
        
        String path = rootNode.dir.getAbsolutePath();
        if (path == null) {
            rootNode.containsFile = true;
            return;
        }

        int depth = getDepthOfAbsolutePath(path);

        // directories deeper than this are treated as non-empty
        if (depth > MAX_DEPTH) {
            rootNode.containsFile = true;
            return;
        }

        for (File file : files) {
            TreeNode node = new TreeNode(file);
            node.parentNode = rootNode;
            
            if (file.isFile()) {
                rootNode.containsFile = true;
            } else if (file.isDirectory()) {
                rootNode.nodeList.add(node);
            } else {
                // Anything that is neither a regular file nor a directory also counts as content.
                rootNode.containsFile = true;
            }   
        }

        // Children are walked first, so their containsFile flags are final before this node adds
        // them up.
        Iterator<TreeNode> nodeIterator = rootNode.nodeList.iterator();

        while (nodeIterator.hasNext()) {
            TreeNode node = nodeIterator.next();
            detect(node);
        }
        
        nodeIterator = rootNode.nodeList.iterator();
        
        while (nodeIterator.hasNext()) {
            TreeNode node = nodeIterator.next();
            if (node.containsFile) {
                rootNode.containsFile = true;
            }
        }

        // Only children of a node with content are reported, so a fully empty subtree is listed
        // once at its topmost directory, and an empty root is never listed. Example: if a/ holds a
        // file and an empty b/ that contains an empty c/, only b is counted.
        if (rootNode.containsFile) {
            nodeIterator = rootNode.nodeList.iterator();

            while (nodeIterator.hasNext()) {
                TreeNode node = nodeIterator.next();

                if (!node.containsFile) {
                    mEmptyDirCount++;
                    String absolutePath = node.dir.getAbsolutePath();
                    // Gives the path below the storage root with a leading separator, e.g.
                    // "/Music", which is the form the white list is compared against.
                    String relativePathInVolume = absolutePath.substring(EXTERNAL_DIR_PATH.length());
                    // The white list is queried again for every empty directory found.
                    List<String> whiteList = getPathWhiteList(mContext);
                    if (!pathInWhiteList(whiteList, relativePathInVolume)) {
                        mEmptyDirList.add(absolutePath);
                    }
                }
            }
        }
    }

    private int getDepthOfAbsolutePath(String path) {

        int depth = 0;
        // Counts occurrences of File.separator. Example: "/a/b" yields 2.
        int index = path.indexOf(File.separator, 0);

        while (index != -1 && index < path.length()) {
            depth++;
            index = path.indexOf(File.separator, index + 1);
        }

        return depth;
    }
    
    private List<String> getPathWhiteList(Context context) {
        List<String> paths = new ArrayList<String>();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(FileExplorer.WhiteListColumns.CONTENT_URI,
                new String[] { "path" }, null, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String path = c.getString(0);
                    // Paths are stored lower-cased so pathInWhiteList can compare them without
                    // regard to case.
                    paths.add(path.toLowerCase());
                }
            } finally {
                c.close();
            }
        }

        return paths;
    }
    
    /**
     * True on an exact match, or when a white-listed path lies beneath this path, so ancestors of
     * white-listed entries are kept. Example: entry "/dcim/camera" keeps "/DCIM" by matching the
     * prefix "/dcim/". A white-listed parent does not cover its children: entry "/dcim" does not
     * match "/DCIM/x".
     */
    private boolean pathInWhiteList(List<String> pathWhiteList, String path) {
        String lCasePath = path.toLowerCase();
        
        if (pathWhiteList.contains(lCasePath)) {
            return true;
        }
        
        if (!path.endsWith("/")) {
            lCasePath = lCasePath + "/";
        }
        
        Iterator<String> iter = pathWhiteList.iterator();
        while (iter.hasNext()) {
            if (iter.next().startsWith(lCasePath)) {
                return true;
            }
        }
        
        return false;
    }
}
