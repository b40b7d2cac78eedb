/*
 * Abstract root of these inode types: binds FUSEInode to RestoreFSVolume and holds the UTF-8
 * charset that subclasses use to encode attribute values.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.inode.FUSEInode;

import java.nio.charset.Charset;

public abstract class RestoreFSInode extends FUSEInode<RestoreFSVolume>
{


	public RestoreFSInode(RestoreFSVolume volume, long inodeNum,
			long generation) 
	{
		super(volume, inodeNum, generation);
	}
	static Charset utf8 = Charset.forName("UTF-8");
}
