/*
 * Keeps a directory listing in insertion order, with lookup maps by inode number and by name. It
 * also gives each entry a running byte offset that readdir uses to resume. An entry's offset is
 * the sum of the lengths of every entry up to and including itself, so it marks the position just
 * past that entry. Removals leave the remaining offsets unchanged.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEDirEntry;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class DirEntries
{
    /**
     * Running total of entry lengths; for example, entries of length 24 and 32 get offsets 24 and
     * 56, and a third entry is counted on from 56.
     */
    private int offset;
    private ArrayList<FUSEDirEntry>dirEntries;
    private HashMap<Long, FUSEDirEntry> inodeMap;
    private HashMap<String, FUSEDirEntry> nameMap;
    
    public DirEntries()
    {
        offset = 0;
        dirEntries = new ArrayList<FUSEDirEntry>();
        inodeMap = new HashMap<Long, FUSEDirEntry>();
        nameMap = new HashMap<String, FUSEDirEntry>();
    }
    
    public void addEntry(long inodeNum, int type, String name)
    {
        // The offset given to the constructor here is replaced by the running total in the
        // addEntry below.
        FUSEDirEntry addEntry = new FUSEDirEntry(inodeNum, offset, type, name.getBytes(utf8));
        addEntry(addEntry);
    }
    
    public void addEntry(FUSEDirEntry addEntry)
    {
        offset += addEntry.getLength();
        addEntry.setOffset(offset);
        dirEntries.add(addEntry);
        inodeMap.put(addEntry.getInodeNum(), addEntry);
        // A repeated name or inode number replaces the earlier map entry while the list keeps
        // both, so removing by that key drops only the most recently added one from the list.
        nameMap.put(addEntry.getName(), addEntry);
    }

    public synchronized boolean removeEntry(String removeName)
    {
        FUSEDirEntry removeEntry = (FUSEDirEntry) nameMap.get(removeName);
        if (removeEntry != null)
        {
            dirEntries.remove(removeEntry);
            inodeMap.remove(removeEntry.getInodeNum());
            nameMap.remove(removeEntry.getName());
            return true;
        }
        return false;
    }
    
    public synchronized boolean removeEntry(long removeInodeNum)
    {
        FUSEDirEntry removeEntry = (FUSEDirEntry) inodeMap.get(removeInodeNum);
        if (removeEntry != null)
        {
            dirEntries.remove(removeEntry);
            inodeMap.remove(removeInodeNum);
            nameMap.remove(removeEntry.getName());
            return true;
        }
        return false;
    }
    /**
     * Returns the dir entry for the specified inode number or null if the entry does not exist
     */
    public synchronized FUSEDirEntry getDirEntry(long inodeNum)
    {
        // Boxed so it matches the Long keys stored in inodeMap.
        return (FUSEDirEntry)inodeMap.get(Long.valueOf(inodeNum));
    }

    public synchronized FUSEDirEntry getDirEntry(String name)
    {
        return (FUSEDirEntry)nameMap.get(name);
    }

    public synchronized ArrayList<FUSEDirEntry> getDirEntries()
    {
        // Shallow copy: callers get a snapshot of the list order but share the entry objects with
        // this listing.
        return (ArrayList<FUSEDirEntry>) dirEntries.clone();
    }
    
    public synchronized void clear()
    {
        // The running offset is not reset, so entries added after clear continue counting from the
        // old total.
        dirEntries.clear();
        inodeMap.clear();
        nameMap.clear();
    }

    public synchronized int size()
    {
        return dirEntries.size();
    }
    static Charset utf8 = Charset.forName("UTF-8");
}
