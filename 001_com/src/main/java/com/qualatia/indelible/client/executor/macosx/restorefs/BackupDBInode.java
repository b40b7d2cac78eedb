/*
 * Presents a read-only virtual directory whose only child, besides "." and "..", is named after
 * the local system name and backed by a HostNameInode. Whichever of lookup or loadEntries runs
 * first creates that child. It then registers the child with the volume's inode manager, so
 * requests by inode number can find it, and keeps it in a field for reuse. The directory's own
 * attributes are fixed at construction, with owner and group 0 and the current time. Calls that
 * would modify it fail with a read-only filesystem error.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.unix.UnixDate;

import java.util.Date;

public class BackupDBInode extends RestoreFSBaseInode
{
    /**
     * Null until the first lookup of the system name or the first listing; both paths check and
     * fill this field, so the one that runs second reuses the inode the first created.
     */
    RestoreFSBaseInode hostNameInode;
    private String systemName;

    public BackupDBInode(RestoreFSVolume volume, long parentInodeNum)
    {
        // Reserves a fresh virtual inode number from the volume and uses generation 0.
        super(volume, volume.getVirtualInodeNum(), 0, parentInodeNum);
        FUSEAttr attr = new FUSEAttr();
        attr.setUID(0);
        attr.setGID(0);
        // Directory type bits combined with rwxr-xr-x permissions.
        attr.setMode(040000 | 0755);
        UnixDate now = new UnixDate(new Date());
        attr.setATime(now);
        attr.setCTime(now);
        attr.setMTime(now);
        attr.setNLink(3);
        attr.setBlocks(1);
        attr.setSize(512);
        attr.setInode(getInodeNum());
        setAttr(attr);
        // Read once here; lookup and loadEntries both compare against and list this cached value.
        systemName = SystemInfo.getSystemInfo().getSystemName();
    }

    @Override
    public FUSEInode<RestoreFSVolume> lookup(FUSEReqInfo reqInfo, String name)
            throws InodeException
    {
        // Any other name, including "." and "..", gives NoEntryException.
        if (name.equals(systemName))
        {
            if (hostNameInode == null)
            {
                hostNameInode = new HostNameInode(volume, volume.getVirtualInodeNum(), getInodeNum());
                ((RestoreFSInodeManager)volume.getInodeManager()).addInode(hostNameInode);
            }
            return hostNameInode;
        }
        throw new NoEntryException();
    }

    @Override
    public void loadEntries(FUSEReqInfo reqInfo, int objectMode)
            throws InodeException 
    {
        if (dirEntries.size() == 0) // Only build the list once
        {
            createBasicDotEntries();

            if (hostNameInode == null)
            {
                hostNameInode = new HostNameInode(volume, volume.getVirtualInodeNum(), getInodeNum());
                ((RestoreFSInodeManager)volume.getInodeManager()).addInode(hostNameInode);
            }
            dirEntries.addEntry(hostNameInode.getInodeNum(), 4 /* directory */, systemName);
        }
    }

    @Override
    public String[] listXAttr(FUSEReqInfo reqInfo)
            throws InodeException
    {
        return new String[]{"com.apple.FinderInfo"};
    }

    @Override
    public int getXAttr(FUSEReqInfo reqInfo, String xattrName, int offset,
            byte[] buffer) throws InodeException
    {
        // The 32-byte value is all zero except the flags word, set to 1<<13 (0x2000), and it is
        // returned for any requested name and offset. Returning 32 even when the buffer is too
        // small lets a caller learn the size first and retry with a large enough buffer.
        byte[] finderInfo = new byte[32];
        // com.apple.FinderInfo: set the Finder flags word (offset 8) in big endian byte order
        BitTwiddle.shortToByteArray((short)(1 << 13), finderInfo, 8, BitTwiddle.kBigEndian);
        if (buffer.length >= 32)
            System.arraycopy(finderInfo, 0, buffer, 0, 32);
        return 32;
    }

    @Override
    public void unlink(FUSEReqInfo reqInfo, String name) throws InodeException 
    {
        throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
    }
    @Override
    public void rmdir(FUSEReqInfo reqInfo, String name) throws InodeException 
    {
        throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
    }

    @Override
    public void link(FUSEReqInfo reqInfo, FUSEInode<?> oldInode, String name) throws InodeException 
    {
        throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
    }

}
