package com.qualatia.util.linux;

import com.qualatia.util.BitMask;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.msgpack.ClientFileMetaDataMsgPack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * POSIX metadata of a file: type, permission bits (including set-id and sticky), owner and group
 * IDs, length, the modify, access, status change and creation times and, for a symbolic link, its
 * target. Times are kept in milliseconds.
 */
public class LinuxClientFileMetaData extends ClientFileMetaData
{
	private static final long serialVersionUID = 2794045893913123622L;

	public static final Class<?> xmlParserClass = LinuxClientFileMetaDataParseHandler.class;
	public static final Class<?> xmlSerializerClass = LinuxClientFileMetaDataSerializeHandler.class;
	public static final ClientFileMetaDataCompareAttr [] kCompareAllAttrs = new ClientFileMetaDataCompareAttr[] {
		ClientFileMetaDataCompareAttr.kFileType, ClientFileMetaDataCompareAttr.kDataLength, ClientFileMetaDataCompareAttr.kModifyTime,
		ClientFileMetaDataCompareAttr.kOwner,
		ClientFileMetaDataCompareAttr.kGroup, ClientFileMetaDataCompareAttr.kPermissions};

	private static final String kReadAttributes = "unix:mode,uid,gid,size,lastModifiedTime,lastAccessTime,creationTime,ctime";

	int fileType;
	int mode;
	int ownerID;
	int groupID;
	long dataLength;
	long createTime;
	long modifyTime;
	long accessTime;
	long changeTime;
	String linkTarget;

	LinuxClientFileMetaData()
	{
	}

	/**
	 * Reads the metadata of path itself; a symbolic link is not followed.
	 */
	public static LinuxClientFileMetaData readMetaData(Path path) throws IOException
	{
		Map<String, Object> attrs = Files.readAttributes(path, kReadAttributes, LinkOption.NOFOLLOW_LINKS);
		LinuxClientFileMetaData md = new LinuxClientFileMetaData();
		int fullMode = (Integer)attrs.get("mode");
		md.fileType = fileTypeForMode(fullMode);
		md.mode = fullMode & 07777;
		md.ownerID = (Integer)attrs.get("uid");
		md.groupID = (Integer)attrs.get("gid");
		md.modifyTime = ((FileTime)attrs.get("lastModifiedTime")).toMillis();
		md.accessTime = ((FileTime)attrs.get("lastAccessTime")).toMillis();
		md.createTime = ((FileTime)attrs.get("creationTime")).toMillis();
		md.changeTime = ((FileTime)attrs.get("ctime")).toMillis();
		if (md.fileType == kTypeSymbolicLink)
			md.linkTarget = Files.readSymbolicLink(path).toString();
		else if (md.fileType == kTypeFile)
			md.dataLength = (Long)attrs.get("size");
		return md;
	}

	private static int fileTypeForMode(int fullMode)
	{
		switch (fullMode & 0170000)
		{
		case 0100000:
			return kTypeFile;
		case 0040000:
			return kTypeDirectory;
		case 0060000:
			return kTypeBlockDevice;
		case 0020000:
			return kTypeCharDevice;
		case 0120000:
			return kTypeSymbolicLink;
		case 0140000:
			return kTypeSocket;
		case 0010000:
			return kTypeFIFO;
		default:
			return kTypeNone;
		}
	}

	/**
	 * Sets path to this metadata. For a symbolic link, path becomes a link to the target (an
	 * existing non-directory there is replaced). Owner and group are changed only where they
	 * differ, before the mode so that chown cannot clear set-id bits; if that fails the mode and
	 * times are still set and the failure is thrown afterwards. The creation and change times
	 * cannot be set.
	 */
	void applyTo(Path path) throws IOException
	{
		if (fileType == kTypeSymbolicLink)
			makeLink(path);
		IOException ownerFailure = null;
		Map<String, Object> current = Files.readAttributes(path, "unix:uid,gid", LinkOption.NOFOLLOW_LINKS);
		try
		{
			if ((Integer)current.get("uid") != ownerID)
				Files.setAttribute(path, "unix:uid", ownerID, LinkOption.NOFOLLOW_LINKS);
			if ((Integer)current.get("gid") != groupID)
				Files.setAttribute(path, "unix:gid", groupID, LinkOption.NOFOLLOW_LINKS);
		}
		catch (IOException e)
		{
			ownerFailure = e;
		}
		if (fileType != kTypeSymbolicLink)
			Files.setAttribute(path, "unix:mode", mode);
		Files.getFileAttributeView(path, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setTimes(
				FileTime.fromMillis(modifyTime), FileTime.fromMillis(accessTime), null);
		if (ownerFailure != null)
			throw ownerFailure;
	}

	private void makeLink(Path path) throws IOException
	{
		Path target = Paths.get(linkTarget);
		if (Files.isSymbolicLink(path))
		{
			if (Files.readSymbolicLink(path).equals(target))
				return;
		}
		else if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
			throw new IOException("Cannot make directory " + path + " a symbolic link");
		Files.deleteIfExists(path);
		Files.createSymbolicLink(path, target);
	}

	@Override
	public boolean isDirectory()
	{
		return fileType == kTypeDirectory;
	}

	public boolean isSymbolicLink()
	{
		return fileType == kTypeSymbolicLink;
	}

	@Override
	public int getFileType()
	{
		return fileType;
	}

	@Override
	public long getDataLength()
	{
		return dataLength;
	}

	/**
	 * The permission bits, 07777 at most.
	 */
	public int getMode()
	{
		return mode;
	}

	public void setMode(int newMode)
	{
		mode = newMode & 07777;
	}

	public int getOwnerID()
	{
		return ownerID;
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int newGroupID)
	{
		groupID = newGroupID;
	}

	/**
	 * Where a symbolic link points; null for other types.
	 */
	public String getLinkTarget()
	{
		return linkTarget;
	}

	@Override
	public Date getCreateTime()
	{
		return new Date(createTime);
	}

	@Override
	public Date getModifyTime()
	{
		return new Date(modifyTime);
	}

	public void setModifyTime(Date newModifyTime)
	{
		modifyTime = newModifyTime.getTime();
	}

	public Date getAccessTime()
	{
		return new Date(accessTime);
	}

	public void setAccessTime(Date newAccessTime)
	{
		accessTime = newAccessTime.getTime();
	}

	public Date getChangeTime()
	{
		return new Date(changeTime);
	}

	@Override
	public void setOwner(User newOwner) throws UserNotFoundException
	{
		User linuxUser = newOwner instanceof LinuxUser ? newOwner : SystemInfo.getSystemInfo().getUserInfoForName(newOwner.getUserName());
		if (!(linuxUser instanceof LinuxUser))
			throw new UserNotFoundException("No account for " + newOwner);
		ownerID = ((LinuxUser)linuxUser).getUID();
	}

	/**
	 * Mode 0400, or 0500 for a directory so that it can still be entered.
	 */
	@Override
	public void setOwnerReadOnly()
	{
		mode = isDirectory() ? 0500 : 0400;
	}

	@Override
	public ClientFileMetaDataMsgPack getMDMsgPack()
	{
		return new LinuxClientFileMetaDataMsgPack(this);
	}

	/**
	 * Adds access time, owner, group and permissions to the common checks. Creation times are
	 * compared only when both sides have one that differs from the modify time; kCompareAllAttrs
	 * leaves them out, since a copy cannot keep its original's. A link's target counts as its data.
	 */
	@Override
	public boolean compare(ClientFileMetaData checkMD, BitMask<ClientFileMetaDataCompareAttr> compareAttrs)
	{
		if (!super.compare(checkMD, compareAttrs))
			return false;
		if (!(checkMD instanceof LinuxClientFileMetaData))
			return true;
		LinuxClientFileMetaData checkLinuxMD = (LinuxClientFileMetaData)checkMD;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kDataLength) && !Objects.equals(checkLinuxMD.linkTarget, linkTarget))
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kCreateTime) && createTime != modifyTime
				&& checkLinuxMD.createTime != checkLinuxMD.modifyTime && checkLinuxMD.createTime != createTime)
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kAccessTime) && checkLinuxMD.accessTime != accessTime)
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kOwner) && checkLinuxMD.ownerID != ownerID)
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kGroup) && checkLinuxMD.groupID != groupID)
			return false;
		if (compareAttrs.isSet(ClientFileMetaDataCompareAttr.kPermissions) && checkLinuxMD.mode != mode)
			return false;
		return true;
	}

	/**
	 * Type, length, modify time, mode, owner, group and link target; access, change and creation
	 * times are ignored.
	 */
	@Override
	public boolean looseEquals(ClientFileMetaData otherMD)
	{
		if (!(otherMD instanceof LinuxClientFileMetaData))
			return false;
		LinuxClientFileMetaData other = (LinuxClientFileMetaData)otherMD;
		return fileType == other.fileType && dataLength == other.dataLength && modifyTime == other.modifyTime
				&& mode == other.mode && ownerID == other.ownerID && groupID == other.groupID
				&& Objects.equals(linkTarget, other.linkTarget);
	}

	@Override
	public boolean equals(Object checkObject)
	{
		if (!(checkObject instanceof LinuxClientFileMetaData) || !looseEquals((LinuxClientFileMetaData)checkObject))
			return false;
		LinuxClientFileMetaData other = (LinuxClientFileMetaData)checkObject;
		return accessTime == other.accessTime && changeTime == other.changeTime && createTime == other.createTime;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(fileType, dataLength, modifyTime, mode, ownerID, groupID, linkTarget);
	}

	@Override
	public String toString()
	{
		return "[(LinuxClientFileMetaData) type=" + fileType + ",mode=" + Integer.toOctalString(mode) + ",uid=" + ownerID
				+ ",gid=" + groupID + ",len=" + dataLength + ",mt=" + getModifyTime() + ",at=" + getAccessTime()
				+ (linkTarget != null ? ",link=" + linkTarget : "") + "]";
	}
}
