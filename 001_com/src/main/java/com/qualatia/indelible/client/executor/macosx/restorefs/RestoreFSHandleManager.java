/*
 * Supplies the concrete file and directory handle types to the generic handle manager, building
 * each one around the handle number it is given.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.util.FUSEHandleManager;

public class RestoreFSHandleManager extends FUSEHandleManager<RestoreFSFileHandle, RestoreFSDirHandle>
{

	@Override
	protected RestoreFSDirHandle allocateDirHandle(long handleNum) 
	{
		return new RestoreFSDirHandle(handleNum);
	}

	@Override
	protected RestoreFSFileHandle allocateFileHandle(long handleNum) 
	{
		return new RestoreFSFileHandle(handleNum);
	}
}
