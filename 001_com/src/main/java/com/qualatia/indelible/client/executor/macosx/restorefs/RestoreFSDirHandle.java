package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEDirEntry;
import com.qualatia.luwak.inode.DirectoryEntryBuffer;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.util.FUSEDirHandle;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Directory handle that serves a fixed list of entries across repeated readdir calls.
 */
public class RestoreFSDirHandle extends FUSEDirHandle {
    ArrayList<FUSEDirEntry> dirEntries;

    protected RestoreFSDirHandle(long handleNum) 
    {
        super(handleNum);
    }

    /** 
     * Maximum number of entries returned by a single readdir call.
     */
    private static final int kMaxReturnEntries = 15;
    @Override
    public DirectoryEntryBuffer readdir(FUSEReqInfo reqInfo, long offset,
            int size, int stuffToFigureOut, int moreStuffToFigureOut)
    throws InodeException
    {
        DirectoryEntryBuffer returnBuffer = new DirectoryEntryBuffer(size);
        // -1 means the offset matched no entry, and an empty buffer is returned.
        int index = getIndexForOffset(offset);
        
        int startIndex = index;
        if (index >= 0)
        {
            // Stops when the buffer is full or after 15 entries, whichever comes first.
            while(returnBuffer.getSpaceUsed() < returnBuffer.getMaxSize() && (index - startIndex) < kMaxReturnEntries)
            {
                FUSEDirEntry curEntry = getEntry(index);
                if (curEntry != null)
                {
                    // An entry that does not fit is not consumed, and the next call resumes at it
                    // via the last returned offset.
                    if (returnBuffer.addDirEntry(curEntry))
                        index++;
                    else
                        return returnBuffer;
                }
                else
                    return returnBuffer;	// Out of entries
            }
            return returnBuffer;    // Out of space
        }
        return  returnBuffer;   // Didn't exist - return no more entries
    }
    static Charset utf8 = Charset.forName("UTF-8");
    
    public void setDirEntries(FUSEDirEntry [] entries)
    {
        dirEntries = new ArrayList<FUSEDirEntry> ();
        for (FUSEDirEntry curEntry:entries)
            dirEntries.add(curEntry);
    }

    public void setDirEntries(ArrayList<FUSEDirEntry> entries)
    {
        dirEntries = entries;
    }

    public void setDirEntries(DirEntries entries)
    {
        dirEntries = entries.getDirEntries();
    }

    /** 
     * Returns 0 for offset 0, otherwise the index of the entry following the one with the passed in offset,
     * or -1 if no entry exists at the specified offset
     */
    public int getIndexForOffset(long offset)
    {
        if (offset == 0)
            return 0;
        else
        {
            int index = 0;
            for (FUSEDirEntry curEntry:dirEntries)
            {
                if (curEntry.getOffset() == offset)
                    return index + 1;   // We already returned the entry with offset, return the index of the next entry
                index++;
            }
            return -1;
        }
    }

    public FUSEDirEntry getEntry(int index)
    {
        if (index >= dirEntries.size())
            return null;
        return dirEntries.get(index);
    }
}
