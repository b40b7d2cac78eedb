/*
 * Directory form of BackupItem. Besides listing its children and looking one up by name, it
 * creates child items and child directories, each with the operation to apply and, optionally,
 * initial properties given as an array or a list of name/value entries. It also reports how many
 * children are attached and can remove a child by name.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public interface BackupItemDirectory extends BackupItem
{

    /**
     * A list of the items in this directory
     */
    public abstract String[] list() throws IOException;

    /**
     * A BackupItemDirectory is never a file so always returns false
     */
    public abstract boolean isFile();

    /**
     * A BackupItemDirectory is always a directory so always returns true
     */
    public abstract boolean isDirectory();

    public abstract int getNumAttachedChildren();

    public abstract void removeChild(String currentChildName);

    public abstract FilePath getFilePath();

    /**
     * The second argument is the BackupItemOperation assigned to the new child directory.
     */
    public abstract BackupItemDirectory createChildDirectory(String name,
            BackupItemOperation transferOutOfDate)
            throws IOException;

    public abstract BackupItemDirectory createChildDirectory(String name,
            BackupItemOperation transferOutOfDate,
            SimpleImmutableEntry<String, Serializable>[] properties)
            throws IOException;

    public abstract BackupItemDirectory createChildDirectory(String name,
            BackupItemOperation transferOutOfDate,
            ArrayList<SimpleImmutableEntry<String, Serializable>> properties)
            throws IOException;

    /**
     * Same choices as createChildDirectory, but the new child is a plain BackupItem.
     */
    public abstract BackupItem createChild(String name,
            BackupItemOperation transferOutOfDate)
            throws IOException;

    public abstract BackupItem createChild(String name,
            BackupItemOperation transferOutOfDate,
            SimpleImmutableEntry<String, Serializable>[] properties)
            throws IOException;

    public abstract BackupItem createChild(String name,
            BackupItemOperation transferOutOfDate,
            ArrayList<SimpleImmutableEntry<String, Serializable>> properties)
            throws IOException;

    public abstract BackupItem getChild(String filePathComponent)
			throws IOException;

}
