/*
 * Bridges native FUSE callbacks to a Java AbstractFuseOperations implementation held in ops. The
 * constructor fills each callback field of the inherited fuse_operations structure with an
 * anonymous class. Each of these reads its C path strings from Pointers, calls the matching ops
 * method, and turns an OSXUnixErrorException into a negative error number. Otherwise it returns 0
 * or a byte count. Results go back by writing into the native buffers and structures the caller
 * passed in, with getattr and fgetattr sharing copyStat for that. The jna.encoding check runs
 * first, so every string these callbacks read is decoded as UTF8.
 */
package com.qualatia.util.macos.macosx.fuse;

import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.macos.macosx.fuse.jnaerator.FuseLibrary;
import com.qualatia.util.macos.macosx.fuse.jnaerator.flock;
import com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_conn_info;
import com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_file_info;
import com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_operations;
import com.qualatia.util.macos.macosx.fuse.jnaerator.setattr_x;
import com.qualatia.util.macos.macosx.fuse.jnaerator.stat;
import com.qualatia.util.macos.macosx.fuse.jnaerator.statvfs;
import com.qualatia.util.macos.macosx.fuse.jnaerator.timespec;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;
import com.pelrozo.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Subclassing fuse_operations lets this object itself be the operations structure whose callback
 * fields the constructor assigns.
 */
public class FuseJNAGlue extends fuse_operations
{
	/**
	 * Single target of every callback below; assigned once in the constructor and never replaced.
	 */
	private final AbstractFuseOperations ops;
	/**
	 * Encoding used for names written back into native buffers, matching the UTF8 value required
	 * for jna.encoding, so bytes written out and strings read through Pointer.getString agree.
	 */
	private static final Charset UTF8Charset = Charset.forName("UTF8");
	
	public FuseJNAGlue(AbstractFuseOperations inOps)
	{
		// The property is checked before any callback exists: unset means it is set to UTF8 here,
		// and any other value aborts construction with InternalError, so no instance can decode
		// paths in a different encoding.
		String jnaEncoding = System.getProperty("jna.encoding");
		ops = inOps;
		if (jnaEncoding == null)
			System.setProperty("jna.encoding", "UTF8");
		else if (!jnaEncoding.equals("UTF8"))
			throw new InternalError("jna.encoding must be set to UTF8");
		
		// The access callback field is set to null, so no Java handler is installed for it.
		access = null;
		bmap = new bmap_callback(){
			public int apply(Pointer path, NativeSize blocksize, LongByReference idx)
			{
				// The path arrives as a zero-terminated C string, read from offset 0 of the
				// pointer.
				String bmapPath = path.getString(0);
				try
				{
					// idx is in/out: the block index passed in is replaced with the value ops maps
					// it to, and blocksize is narrowed to int for the call.
					long mappedValue = ops.bmap(bmapPath, blocksize.intValue(), idx.getValue());
					idx.setValue(mappedValue);
					return 0;
				} catch (OSXUnixErrorException e)
				{
					// Every callback handles failure this way: it logs the exception at debug
					// level and returns the error number negated, following the FUSE convention
					// that a negative return is an errno and 0 or a count is success.
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
			
		};
		chflags = new chflags_callback(){
			public int apply(Pointer path, int newFlags)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.chflags(pathStr, newFlags);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		// The mode arrives as a Java short and is passed to ops unchanged, with no widening or
		// masking here.
		chmod = new chmod_callback(){
			public int apply(Pointer path, short newMode)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.chmod(pathStr, newMode);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		chown = new chown_callback() {
			
			// uid and gid arrive as shorts and are passed to ops as they are.
			public int apply(Pointer path, short uid, short gid)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.chown(pathStr, uid, gid);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		
		// fileInfo is the caller's native-backed structure, so anything ops sets on it is what
		// FUSE sees after create returns.
		create = new create_callback(){
			public int apply(Pointer path, short mode,
					fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				
				try
				{
					ops.create(pathStr, mode, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		// destroy returns void, so there is no error path; userData is ignored and ops.destroy is
		// always called.
		destroy = new destroy_callback(){

			public void apply(Pointer userData)
			{
				ops.destroy();
			}
		};
		exchange = new exchange_callback(){

			// options is forwarded as the raw NativeLong without interpretation.
			public int apply(Pointer from, Pointer to, NativeLong options)
			{
				String fromStr = from.getString(0);
				String toStr = to.getString(0);
				
				try
				{
					ops.exchange(fromStr, toStr, options);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		fgetattr = new fgetattr_callback() {


			public int apply(Pointer path, stat statOut,
					fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					// ops returns its own stat object, and its fields must be copied into statOut
					// because the caller only reads the structure it passed in.
					stat returnStat = ops.fgetattr(pathStr, fileInfo);
					copyStat(returnStat, statOut);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		flush = new flush_callback(){
			public int apply(Pointer path, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.flush(pathStr, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		// attrs and fi are the caller's structures, handed to ops directly rather than copied.
		fsetattr_x = new fsetattr_x_callback(){
			public int apply(Pointer path, setattr_x attrs, fuse_file_info fi)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.fsetattr_x(pathStr, attrs, fi);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		fsync = new fsync_callback(){

			// isdatasync is forwarded as the raw int flag, with no conversion to boolean here.
			public int apply(Pointer path, int isdatasync,
					fuse_file_info fi)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.fsync(pathStr, isdatasync, fi);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		fsyncdir = new fsyncdir_callback(){
			public int apply(Pointer path, int isdatasync, fuse_file_info fi)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.fsyncdir(pathStr, isdatasync, fi);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		
		// offset is the new length for the open file, forwarded as a long without range checks.
		ftruncate = new ftruncate_callback(){
			public int apply(Pointer path, long offset, fuse_file_info fi)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.ftruncate(pathStr, offset, fi);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		
		getattr = new getattr_callback(){
			public int apply(Pointer path, stat statOut)
			{
				String pathStr = path.getString(0);
				try
				{
					// Same copy-back pattern as fgetattr, but ops is looked up by path alone, with
					// no file info.
					stat returnStat = ops.getattr(pathStr);
					copyStat(returnStat, statOut);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
			
		};
		
		getxattr = new getxattr_callback(){
			// localValuePtr holds the attribute name, not the value; the value goes into localBuf.
			public int apply(Pointer path, Pointer localValuePtr,
					Pointer localBuf, NativeSize localBufSize, int osxOption)
			{
				String pathStr = path.getString(0);
				String attrName = localValuePtr.getString(0);
				try
				{
					// The Java array is sized to the caller's buffer and seeded with its current
					// bytes, so ops sees the full capacity it may fill.
					byte [] attrBuf = localBuf.getByteArray(0, localBufSize.intValue());
					int returnSize = ops.getxattr(pathStr, attrName, attrBuf, osxOption);
					// Only a positive size is written back, and the copy is clamped to the buffer
					// length. For example, a 16-byte buffer and a returnSize of 40 copy 16 bytes
					// but still return 40, letting the caller learn the size it needs without
					// overrunning its buffer.
					if (returnSize > 0)
						localBuf.write(0, attrBuf, 0, Math.min(returnSize, attrBuf.length));
					return returnSize;
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
		};
		getxtimes = new getxtimes_callback(){
			public int apply(Pointer path, timespec bkuptime, timespec crtime)
			{
				String pathStr = path.getString(0);
				try
				{
					// The four values in XTimeReturn are written into the caller's two timespec
					// structures, seconds and nanoseconds separately.
					XTimeReturn returnTime = ops.getxtimes(pathStr);
					bkuptime.tv_sec.setValue(returnTime.bkuptime_sec);
					bkuptime.tv_nsec.setValue(returnTime.bkuptime_nsec);
					crtime.tv_sec.setValue(returnTime.crtime_sec);
					crtime.tv_nsec.setValue(returnTime.crtime_nsec);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;

			}
		};
		init = new init_callback(){

			public Pointer apply(fuse_conn_info conn)
			{
				// ops.init gets the connection info, and null is returned as FUSE's private data
				// pointer; destroy, above, does not read its argument.
				ops.init(conn);
				return null;
			}
		};
		link = new link_callback(){
			public int apply(Pointer localSrc, Pointer localDest)
			{
				// Both source and destination are C strings read from offset 0.
				String srcStr = localSrc.getString(0);
				String destStr = localDest.getString(0);

				try
				{
					ops.link(srcStr, destStr);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		// Returns the attribute names packed as consecutive zero-terminated UTF-8 strings. For
		// example, names "ab" and "c" need 3 + 2 = 5 bytes laid out as a, b, 0, c, 0.
		listxattr = new listxattr_callback(){
			public int apply(Pointer path, Pointer localBuf, NativeSize localBufSize)
			{
				String pathStr = path.getString(0);
				try
				{
					String [] attrNames = ops.listxattr(pathStr);
					byte [][] attrNameBytes = new byte[attrNames.length][];
					int totalSize = 0;
					for (int curAttrNameNum = 0; curAttrNameNum < attrNames.length; curAttrNameNum++)
					{
						String curAttrName = attrNames[curAttrNameNum];
						attrNameBytes[curAttrNameNum] = curAttrName.getBytes(UTF8Charset);
						// totalSize counts encoded bytes, not characters, plus one terminator per
						// name, so multi-byte names are sized correctly.
						totalSize += (attrNameBytes[curAttrNameNum].length + 1);	// We return zero terminated strings
					}
					// A null buffer is a size query: the needed length is returned and nothing is
					// written.
					if (localBuf == null)
					{
						return totalSize;
					}
					
					// A buffer too small for all names fails as a whole with -34 rather than
					// returning a partial list.
					if (totalSize > localBufSize.intValue())
					{
						return -34;	// ERANGE
					}
					
					int bufOffset = 0;
					// The caller's buffer is read first so that bytes past bufOffset are left as
					// they were when only bufOffset bytes are written back; bufOffset ends equal
					// to totalSize. An empty list writes nothing and returns 0.
					byte [] returnBufBytes = localBuf.getByteArray(0, localBufSize.intValue());
					for (int curBufNum = 0; curBufNum < attrNameBytes.length; curBufNum++)
					{
						System.arraycopy(attrNameBytes[curBufNum], 0, returnBufBytes, bufOffset, attrNameBytes[curBufNum].length);
						bufOffset += attrNameBytes[curBufNum].length;
						returnBufBytes[bufOffset] = 0;
						bufOffset++;	// One extra to zero terminate the string
					}
					localBuf.write(0, returnBufBytes, 0, bufOffset);
					return totalSize;
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
		};
		lock = new lock_callback(){
			// cmd and lockInfo are passed through untouched; any result ops records must go into
			// lockInfo itself, since only 0 or an error is returned.
			public int apply(Pointer localPath, fuse_file_info fi, int cmd, flock lockInfo)
			{
				String pathStr = localPath.getString(0);
				try
				{
					ops.lock(pathStr, fi, cmd, lockInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		mkdir = new mkdir_callback(){
			public int apply(Pointer path, short mode)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.mkdir(pathStr, mode);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		mknod = new mknod_callback(){

			// deviceMajorMinor is the combined device number, forwarded as one int without
			// splitting.
			public int apply(Pointer path, short mode,
					int deviceMajorMinor)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.mknod(pathStr, mode, deviceMajorMinor);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		// ops may set handle or flags in fileInfo during open; the same structure comes back on
		// later read, write and release calls.
		open = new open_callback(){
			public int apply(Pointer path, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.open(pathStr, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		opendir = new opendir_callback() {

			public int apply(Pointer path, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.opendir(pathStr, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		
		
		read = new read_callback(){
			
			public int apply(Pointer path, Pointer readBufPtr,
					NativeSize bufSize, long offset, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					// A fresh array of the requested size is filled by ops. The count ops returns
					// decides both how many bytes are copied into the native buffer and the value
					// returned, so a short read returns fewer bytes.
					byte [] readBuf = new byte[bufSize.intValue()];
					int bytesRead = ops.read(pathStr, readBuf, offset, fileInfo);
					readBufPtr.write(0, readBuf, 0, bytesRead);
					return bytesRead;
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
		};
		
		readdir = new readdir_callback(){

			public int apply(Pointer path, Pointer buf,
					FuseLibrary.fuse_fill_dir_t filter, long offset,
					fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					// Pulls entries one at a time from ops, starting at the given offset, and
					// feeds each to the filler along with the offset of the entry after it. It
					// stops with 0 when ops has no more entries or the filler is full.
					do
					{
						FuseDirEntry curEntry = ops.readdir(pathStr, offset);
						if (curEntry == null || curEntry.getFileName() == null)
						{
							return 0;
						}
						byte [] nameBytes = curEntry.getFileName().getBytes(UTF8Charset);
						// The filler expects a C string, so the UTF-8 name is copied into native
						// memory one byte longer than the name and terminated with 0.
						Memory nameMemory = new Memory(nameBytes.length + 1);
						nameMemory.write(0, nameBytes, 0, nameBytes.length);
						nameMemory.setByte(nameBytes.length, (byte)0);
						stat statBuf = new stat();
						// Only the inode number and type are filled in, and the inode is narrowed
						// to int. The type goes into the bits from 12 upward of st_mode; for
						// example, type 4 becomes 4 << 12 = 16384.
						statBuf.st_ino = (int) curEntry.getInodeNum();
						statBuf.st_mode = (short) (((short)curEntry.getFileType()) << 12);
						// A non-zero return from the filler means its buffer is full
						if (filter.apply(buf, nameMemory, statBuf, curEntry.getNextOffset()) != 0)
							return 0;

						// Advancing to the entry's next offset is what moves the loop forward;
						// without it, ops would be asked for the same entry forever.
						offset = curEntry.getNextOffset();
					} while (true);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
		};
		readlink = new readlink_callback(){
			public int apply(Pointer path, Pointer linkBuf, NativeSize size)
			{
				String pathStr = path.getString(0);
				try
				{
					// The link target is encoded as UTF-8, copied into linkBuf, and always
					// zero-terminated; the function returns 0, not the length.
					String linkVal = ops.readlink(pathStr);
					byte [] linkValBytes = linkVal.getBytes(UTF8Charset);
					
					int bytesToReturn = linkValBytes.length;
					// When the target does not fit with its terminator, it is cut to size - 1
					// bytes. For example, a size of 5 and a 6-byte target give 4 bytes plus the 0;
					// a size of 7 keeps all 6.
					if (size.intValue() <= linkValBytes.length)
						bytesToReturn = size.intValue() - 1;
					linkBuf.write(0, linkValBytes, 0, bytesToReturn);
					linkBuf.setByte(bytesToReturn, (byte)0);	// Zero terminate	
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				
				return 0;
			}
		};
		release = new release_callback() {
			public int apply(Pointer path, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.release(pathStr, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		releasedir = new releasedir_callback(){

			public int apply(Pointer path, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.releasedir(pathStr, fileInfo);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		removexattr = new removexattr_callback(){
			public int apply(Pointer path, Pointer nameBuf)
			{
				String pathStr = path.getString(0);
				// nameBuf holds the attribute name as a C string, read before calling ops.
				String attrName = nameBuf.getString(0);
				try
				{
					ops.removexattr(pathStr, attrName);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		rename = new rename_callback(){
			public int apply(Pointer fromPath, Pointer toPath)
			{
				// Both paths are decoded before the try, so only errors from ops itself become
				// error returns.
				String fromPathStr = fromPath.getString(0);
				String toPathStr = toPath.getString(0);
				try
				{
					ops.rename(fromPathStr, toPathStr);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		rmdir = new rmdir_callback(){

			public int apply(Pointer path)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.rmdir(pathStr);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		setattr_x = new setattr_x_callback(){
			public int apply(Pointer path, setattr_x attrs)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.setattr_x(pathStr, attrs);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		
		// statvfsOut is handed straight to ops, which must fill it in place; nothing is copied
		// back here.
		statfs = new statfs_callback(){
			public int apply(Pointer path, statvfs statvfsOut)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.statfs(pathStr, statvfsOut);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		symlink = new symlink_callback(){
			public int apply(Pointer localSrc, Pointer localDest)
			{
				String srcStr = localSrc.getString(0);
				String destStr = localDest.getString(0);

				try
				{
					ops.symlink(srcStr, destStr);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		truncate = new truncate_callback(){
			public int apply(Pointer path, long newSize)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.truncate(pathStr, newSize);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		unlink = new unlink_callback(){
			public int apply(Pointer path)
			{
				String pathStr = path.getString(0);
				try
				{
					ops.unlink(pathStr);
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
				return 0;
			}
		};
		utime = new utime_callback() {
			
			public int apply(Pointer path, FuseLibrary.utimbuf times)
			{
				return 0;
			}
		};

		utimens = new utimens_callback(){
			public int apply(Pointer path, Pointer times)
			{
				return 0;
			}
		};
		
		write = new write_callback(){
			public int apply(Pointer path, Pointer writeBufPtr,
					NativeSize bytesToWrite, long offset, fuse_file_info fileInfo)
			{
				String pathStr = path.getString(0);
				try
				{
					// bytesToWrite bytes are copied out of native memory into a Java array, and
					// the count ops reports is returned as the number written, which may be less
					// than requested.
					byte [] writeBuf = writeBufPtr.getByteArray(0, bytesToWrite.intValue());
					int bytesWritten = ops.write(pathStr, writeBuf, offset, fileInfo);
					return bytesWritten;
				} catch (OSXUnixErrorException e)
				{
					Logger.getLogger(getClass()).debug(new DebugLogMessage("Caught exception"), e);
					return -e.getErrorNum();
				}
			}
		};
	}	
	
	/**
	 * Assigns only the fields named below from source onto destination; any field not listed keeps
	 * whatever destination already held.
	 */
	private void copyStat(stat source, stat destination)
	{
		destination.st_atimespec = source.st_atimespec;
		destination.st_blksize = source.st_blksize;
		destination.st_blocks = source.st_blocks;
		destination.st_ctimespec = source.st_ctimespec;
		destination.st_dev = source.st_dev;
		destination.st_flags = source.st_flags;
		destination.st_gen = source.st_gen;
		destination.st_gid = source.st_gid;
		destination.st_ino = source.st_ino;
		destination.st_lspare = source.st_lspare;
		destination.st_mode = source.st_mode;
		destination.st_mtimespec = source.st_mtimespec;
		destination.st_nlink = source.st_nlink;
		destination.st_rdev = source.st_rdev;
		destination.st_size = source.st_size;
		destination.st_uid = source.st_uid;		
	}
}
