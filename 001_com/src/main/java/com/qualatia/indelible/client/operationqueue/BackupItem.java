/*
 * Interface for one entry in a backup inventory, combining FileLike file access with caching keyed
 * by a Long ID. Each item knows its parent directory, the BackupItemOperation to apply to it, its
 * root number and its queue position. It also carries named Serializable properties, and the
 * property accessors may throw IOException.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.objectcache.CachableObjectIF;

import java.io.IOException;
import java.io.Serializable;

public interface BackupItem extends FileLike, CachableObjectIF<Long>
{

    public abstract BackupItemDirectory getParent();

    public BackupItemOperation getOperation();

    public void setOperation(BackupItemOperation operation);

    public int getRootNum();

    /**
     * Called when the BackupItem will no longer be used - releases any resources associated with the backup item
     */

    public abstract void finished();

    public void setProperty(String propertyName, Serializable property)
            throws IOException;

    public Serializable getProperty(String propertyName)
            throws IOException;

    public void removeProperty(String propertyName)
            throws IOException;

    public String[] getPropertyNames()
            throws IOException;

    public Object getTransientInfo();

    public void setTransientInfo(Object transientInfo);

    public long getQueuePosition();

    public FilePath getBackupPartialPath();

}
