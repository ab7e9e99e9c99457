/*
 * Mutable tree node for EmptyDirCleaner's scan: a directory, whether its subtree holds any
 * non-directory entry, its subdirectory children and its parent.
 */
package com.miui.guardprovider.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TreeNode {

    public File dir;
    public boolean containsFile;
    public List<TreeNode> nodeList;
    public TreeNode parentNode;

    public TreeNode(File dir) {
        this.dir = dir;
        this.containsFile = false;
        this.nodeList = new ArrayList<TreeNode>();
        this.parentNode = null;
    }
}
