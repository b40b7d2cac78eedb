package com.qualatia.luwak;

import com.qualatia.luwak.inode.CreateInfo;
import com.qualatia.luwak.inode.DirectoryEntryBuffer;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEInodeAdapter;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.SetAttrs;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.macosx.OSXMountOptions;
import com.qualatia.util.unix.UnixDate;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import fuse.kernel.FuseKernelStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A FUSE session: the channel to the kernel (the FUSE device), the loop that reads each request
 * from it, hands it to the adapter and writes the answer back, and the mount. It speaks the Linux
 * FUSE device protocol (7.x, host byte order). The loop starts before the mount but reads only once
 * the mount is made, and ends when the kernel ends the session (unmount).
 *
 * The kernel side is /dev/fuse and mount(2), or, with -Dluwak.kernel=standin or where the mount
 * cannot be made, the stand-in kernel (fuse.kernel.FuseKernelStandIn), which lists the tree and
 * reads its files through this same protocol and then unmounts.
 */
public class LuwakMain
{
	/**
	 * FUSE protocol opcode numbers. Any opcode not handled in answer gets ENOSYS back.
	 */
	static final int LOOKUP = 1, FORGET = 2, GETATTR = 3, SETATTR = 4, READLINK = 5, SYMLINK = 6, MKDIR = 9,
		UNLINK = 10, RMDIR = 11, RENAME = 12, LINK = 13, OPEN = 14, READ = 15, WRITE = 16, STATFS = 17, RELEASE = 18,
		FSYNC = 20, GETXATTR = 22, LISTXATTR = 23, FLUSH = 25, INIT = 26, OPENDIR = 27, READDIR = 28, RELEASEDIR = 29,
		FSYNCDIR = 30, ACCESS = 34, CREATE = 35, DESTROY = 38, BATCH_FORGET = 42;
	/**
	 * The in header is len 4, opcode 4, unique 8, nodeid 8, uid 4, gid 4, pid 4 and padding 4,
	 * which gives 40. The out header is len 4, error 4 and unique 8, which gives 16.
	 */
	static final int kInHeaderSize = 40, kOutHeaderSize = 16;
	/**
	 * INIT announces this as max_write, READ sizes are capped to it, and both buffers add 4096
	 * bytes so the headers and arguments fit next to a full payload.
	 */
	static final int kMaxWrite = 128 * 1024;
	/** Seconds the kernel may cache entries and attributes. */
	static final long kValidSeconds = 1;
	/**
	 * Raw Linux errno values for device reads and writes. These are separate from OSErrorCodes,
	 * which are the values sent back in replies.
	 */
	static final int ENOENT = 2, EINTR = 4, EAGAIN = 11, ENODEV = 19;

	/**
	 * JNA binds each method to the libc function of the same name; NativeLong stands in for size_t
	 * and ssize_t.
	 */
	interface LibC extends Library
	{
		int open(String path, int flags);
		NativeLong read(int fd, byte[] buffer, NativeLong count);
		NativeLong write(int fd, byte[] buffer, NativeLong count);
		int close(int fd);
		int mount(String source, String target, String type, NativeLong flags, String data);
		int umount2(String target, int flags);
		int getuid();
		int getgid();
	}

	private static final Logger logger = Logger.getLogger(LuwakMain.class);
	private final FUSEInodeAdapter<?, ?, ?, ?, ?> adapter;
	private LibC libc;
	private int deviceFD = -1;
	private FuseKernelStandIn standIn;
	private String mountPath;
	/**
	 * Volatile because the shutdown hook reads and clears it from another thread.
	 */
	private volatile boolean deviceMounted;
	private boolean debug;
	/**
	 * setupMount counts this down in a finally block, so the loop thread is released even when
	 * mounting throws.
	 */
	private final CountDownLatch mountDone = new CountDownLatch(1);
	private Thread loopThread;

	public LuwakMain(FUSEInodeAdapter<?, ?, ?, ?, ?> adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * Opens the FUSE device, unless the stand-in kernel is asked for or there is no device.
	 */
	public void setupChannel() throws IOException
	{
		String kernel = System.getProperty("luwak.kernel", "auto");
		if (!kernel.equals("standin") && new File("/dev/fuse").exists())
		{
			libc = Native.load("c", LibC.class);
			deviceFD = libc.open("/dev/fuse", 02);	// O_RDWR
			if (deviceFD < 0 && kernel.equals("device"))
				throw new IOException("Cannot open /dev/fuse: errno " + Native.getLastError());
		}
		if (deviceFD < 0)
			standIn = new FuseKernelStandIn(System.out);
	}

	public void startLoop()
	{
		loopThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Waits so that no request is read from the device before it is mounted.
					mountDone.await();
					loop();
				}
				catch (Exception e)
				{
					logger.error("FUSE loop ended", e);
				}
			}
		}, "luwak loop");
		loopThread.start();
	}

	/**
	 * Mounts the volume at the options' mount path. Where the kernel refuses the mount (and the
	 * device was not demanded), the stand-in kernel takes its place.
	 */
	public void setupMount(OSXMountOptions options) throws IOException
	{
		// The absolute path is stored, so umount2 later gets the same path that was mounted.
		mountPath = new File(options.getMountPath()).getAbsolutePath();
		debug = options.isDebug();
		try
		{
			if (deviceFD >= 0)
			{
				// For example, descriptor 5 and uid and gid 1000 give
				// "fd=5,rootmode=40000,user_id=1000,group_id=1000", with ",allow_other" added when
				// the option is requested.
				String data = "fd=" + deviceFD + ",rootmode=40000,user_id=" + libc.getuid() + ",group_id=" + libc.getgid()
					+ (options.isAllowOther() ? ",allow_other" : "");
				// "fuse" alone, or "fuse.<name>" when a file-system type name is set.
				String type = "fuse" + (options.getFSTypeName() != null ? "." + options.getFSTypeName() : "");
				String source = options.getVolumeName() != null ? options.getVolumeName() : "luwak";
				// MS_NOSUID | MS_NODEV
				if (libc.mount(source, mountPath, type, new NativeLong(2 | 4), data) == 0)
				{
					deviceMounted = true;
					// Unmounts when the JVM exits if the session is still mounted.
					Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
					{
						public void run()
						{
							unmount();
						}
					}));
					logger.info("Mounted " + mountPath + " (" + type + ")");
					return;
				}
				// errno is read before close, which could overwrite it.
				int errno = Native.getLastError();
				libc.close(deviceFD);
				deviceFD = -1;
				if (System.getProperty("luwak.kernel", "auto").equals("device"))
					throw new IOException("mount " + mountPath + " failed: errno " + errno);
				logger.warn("mount " + mountPath + " failed (errno " + errno + "), using the stand-in kernel");
				standIn = new FuseKernelStandIn(System.out);
			}
			standIn.mount(mountPath, options.getOptionString());
		}
		finally
		{
			mountDone.countDown();
		}
	}

	public void waitForLoopFinish() throws InterruptedException
	{
		loopThread.join();
	}

	public void unmount()
	{
		if (deviceMounted)
		{
			deviceMounted = false;
			// The flag is cleared first, so a later call, such as the shutdown hook after an
			// explicit unmount, does nothing.
			libc.umount2(mountPath, 2);	// MNT_DETACH
		}
		else if (standIn != null)
			standIn.unmount();
	}

	private byte[] readRequest(byte[] buffer) throws IOException, InterruptedException
	{
		if (standIn != null)
			return standIn.readRequest();
		while (true)
		{
			// The read is copied to an array of its exact size, so the parsing buffer's limit
			// marks the end of the request.
			long count = libc.read(deviceFD, buffer, new NativeLong(buffer.length)).longValue();
			if (count > 0)
			{
				byte[] request = new byte[(int)count];
				System.arraycopy(buffer, 0, request, 0, request.length);
				return request;
			}
			int errno = Native.getLastError();
			// ENODEV means the session has ended; returning null stops the loop.
			if (errno == ENODEV)
				return null;	// unmounted
			// ENOENT, EINTR and EAGAIN are transient, so the read is retried.
			if (errno != ENOENT && errno != EINTR && errno != EAGAIN)
				throw new IOException("read /dev/fuse: errno " + errno);
		}
	}

	private void writeReply(byte[] reply) throws IOException
	{
		// A write that fails with ENOENT is ignored rather than ending the loop.
		if (standIn != null)
			standIn.writeReply(reply);
		else if (libc.write(deviceFD, reply, new NativeLong(reply.length)).longValue() < 0 && Native.getLastError() != ENOENT)
			throw new IOException("write /dev/fuse: errno " + Native.getLastError());
	}

	private void loop() throws IOException, InterruptedException
	{
		byte[] buffer = new byte[kMaxWrite + 4096];
		byte[] request;
		while ((request = readRequest(buffer)) != null)
		{
			// The device protocol uses host byte order.
			ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.nativeOrder());
			// Skips the length field; the array's own length already bounds the request.
			in.getInt();
			int opcode = in.getInt();
			long unique = in.getLong();
			long nodeID = in.getLong();
			// The three ints after nodeid are uid, gid and pid, in that order.
			FUSEReqInfo reqInfo = new FUSEReqInfo(unique, in.getInt(), in.getInt(), in.getInt());
			in.getInt();
			if (debug)
				logger.debug("FUSE opcode " + opcode + " node " + nodeID + " unique " + unique);
			// FORGET and BATCH_FORGET get no reply, and the loop never reads their bodies.
			if (opcode == FORGET || opcode == BATCH_FORGET)
				continue;	// inodes stay with the inode manager
			ByteBuffer out = ByteBuffer.allocate(kOutHeaderSize + kMaxWrite + 4096).order(ByteOrder.nativeOrder());
			// The body is written after the header space, and the header is filled in by absolute
			// puts once the body length is known.
			out.position(kOutHeaderSize);
			int error = 0;
			try
			{
				answer(opcode, nodeID, reqInfo, in, out);
			}
			catch (InodeException e)
			{
				error = e.getErrorNum();
			}
			catch (RuntimeException e)
			{
				logger.error("FUSE opcode " + opcode + " failed", e);
				error = OSErrorCodes.EIO;
			}
			// An error reply carries only the header. For example, an InodeException with ENOENT
			// gives length 16 and an error field of -2.
			int length = error == 0 ? out.position() : kOutHeaderSize;
			out.putInt(0, length).putInt(4, -error).putLong(8, unique);
			byte[] reply = new byte[length];
			System.arraycopy(out.array(), 0, reply, 0, length);
			writeReply(reply);
			// DESTROY still gets its reply before the loop stops.
			if (opcode == DESTROY)
				break;
		}
		if (deviceFD >= 0)
			libc.close(deviceFD);
	}

	private static String readName(ByteBuffer in)
	{
		int start = in.position();
		int end = start;
		// Reads up to the NUL terminator, or up to the end of the request if there is none.
		while (end < in.limit() && in.get(end) != 0)
			end++;
		// Moves past the NUL so the next readName call starts on the following name; the min keeps
		// the position within the limit.
		in.position(Math.min(end + 1, in.limit()));
		return new String(in.array(), start, end - start, StandardCharsets.UTF_8);
	}

	private void answer(int opcode, long nodeID, FUSEReqInfo req, ByteBuffer in, ByteBuffer out) throws InodeException
	{
		switch (opcode)
		{
		case INIT:
			int major = in.getInt();
			int minor = in.getInt();
			// Only major version 7 is spoken; any other major version gets EINVAL.
			if (major != 7)
				throw new InodeException(OSErrorCodes.EINVAL);
			// Agrees on the lower minor version. For example, a kernel at 7.34 gets 31 back, while
			// a kernel at 7.26 gets 26. max_readahead is echoed back from the request.
			out.putInt(7).putInt(Math.min(minor, 31)).putInt(in.getInt()).putInt(0);	// major, minor, max_readahead, flags
			out.putShort((short)0).putShort((short)0).putInt(kMaxWrite).putInt(1);	// max_background, congestion, max_write, time_gran
			// 16 + 12 + 36 = 64 bytes of struct fuse_init_out.
			out.put(new byte[36]);
			break;
		// These succeed with an empty body.
		case DESTROY:
		case FLUSH:
		case FSYNC:
		case FSYNCDIR:
		case ACCESS:
			break;
		case LOOKUP:
			putEntry(out, adapter.lookup(req, nodeID, readName(in)));
			break;
		case GETATTR:
			putAttrOut(out, adapter.getattr(req, nodeID));
			break;
		case SETATTR:
			// Read in struct fuse_setattr_in order. The fields skipped are padding, lock owner,
			// ctime, ctimensec and the unused words.
			int valid = in.getInt();
			in.getInt();
			long fh = in.getLong();
			long size = in.getLong();
			in.getLong();	// lock owner
			long atime = in.getLong();
			long mtime = in.getLong();
			in.getLong();	// ctime
			int atimensec = in.getInt();
			int mtimensec = in.getInt();
			in.getInt();
			int mode = in.getInt();
			in.getInt();
			int uid = in.getInt();
			int gid = in.getInt();
			putAttrOut(out, adapter.setattr(req, nodeID, new SetAttrs(valid, mode, uid, gid, size,
				new UnixDate(atime, atimensec), new UnixDate(mtime, mtimensec), fh)));
			break;
		case READLINK:
			// The reply is the target's bytes without a terminating NUL; the reply length marks
			// where it ends.
			out.put(adapter.readlink(req, nodeID).getBytes(StandardCharsets.UTF_8));
			break;
		case SYMLINK:
			// The body is two NUL-terminated names, read in order; the first is passed to the
			// adapter as linkName.
			String linkName = readName(in);
			putEntry(out, adapter.symlink(req, nodeID, linkName, readName(in)));
			break;
		case MKDIR:
			// The mode and umask come before the name.
			int dirMode = in.getInt();
			int uMask = in.getInt();
			putEntry(out, adapter.mkdir(req, nodeID, readName(in), dirMode, uMask));
			break;
		case UNLINK:
			adapter.unlink(req, nodeID, readName(in));
			break;
		case RMDIR:
			adapter.rmdir(req, nodeID, readName(in));
			break;
		case RENAME:
			// The new parent's id comes first, then the old name and the new name.
			long newParent = in.getLong();
			String oldName = readName(in);
			adapter.rename(req, nodeID, oldName, newParent, readName(in));
			break;
		case LINK:
			// Here nodeID is the parent that gets the new name, and oldNodeID is the inode being
			// linked.
			long oldNodeID = in.getLong();
			putEntry(out, adapter.link(req, oldNodeID, nodeID, readName(in)));
			break;
		case CREATE:
			int createFlags = in.getInt();
			int createMode = in.getInt();
			in.getInt();	// umask
			in.getInt();	// open flags
			CreateInfo<?, ?> created = adapter.create(req, nodeID, readName(in), createFlags, createMode);
			// The reply is an entry followed by an open reply (handle, open flags, padding).
			putEntry(out, (FUSEInode<?>)created.getInode());
			out.putLong(((com.qualatia.luwak.util.FUSEFileHandle)created.getFileHandle()).getHandleNum()).putInt(0).putInt(0);
			break;
		case OPEN:
			// The reply is fuse_open_out: the handle, then zero open flags and padding.
			out.putLong(adapter.open(req, nodeID, in.getInt())).putInt(0).putInt(0);
			break;
		case OPENDIR:
			out.putLong(adapter.opendir(req, nodeID, in.getInt())).putInt(0).putInt(0);
			break;
		case READ:
		case READDIR:
			long handle = in.getLong();
			long offset = in.getLong();
			// The size is capped so the body fits the reply buffer. For example, a 1 MiB request
			// returns at most 131072 bytes.
			int readSize = Math.min(in.getInt(), kMaxWrite);
			int readFlags = in.getInt();
			// Skips the lock owner.
			in.getLong();
			int flags = in.getInt();
			if (opcode == READ)
				out.put(adapter.read(req, nodeID, handle, offset, readSize));
			else
			{
				DirectoryEntryBuffer entries = adapter.readdir(req, nodeID, handle, offset, readSize, readFlags, flags);
				out.put(entries.getBytes());
			}
			break;
		case WRITE:
			long writeHandle = in.getLong();
			long writeOffset = in.getLong();
			int writeSize = in.getInt();
			// Skips write_flags (4), lock_owner (8), flags (4) and padding (4), which is 20 bytes,
			// to reach the data.
			in.position(in.position() + 20);
			// A size larger than the bytes actually received is cut to what the request holds.
			byte[] data = new byte[Math.min(writeSize, in.remaining())];
			in.get(data);
			out.putInt(adapter.write(req, nodeID, writeHandle, writeOffset, data)).putInt(0);
			break;
		case RELEASE:
			adapter.release(req, nodeID, in.getLong());
			break;
		case RELEASEDIR:
			adapter.releasedir(req, nodeID, in.getLong());
			break;
		case STATFS:
			FUSEStatFS statFS = adapter.statfs(req, nodeID);
			out.putLong(statFS.getBlocks()).putLong(statFS.getBFree()).putLong(statFS.getBAvail());
			out.putLong(statFS.getFiles()).putLong(statFS.getFFree());
			// Padding and spare fields fill out struct fuse_kstatfs to 80 bytes.
			out.putInt(statFS.getBSize()).putInt(statFS.getNameLen()).putInt(statFS.getFRSize()).putInt(0).put(new byte[24]);
			break;
		case LISTXATTR:
		case GETXATTR:
			// The size the caller can take; 0 asks only for the length.
			int wanted = in.getInt();
			in.getInt();
			byte[] value;
			if (opcode == LISTXATTR)
				value = adapter.listxattr(req, nodeID);
			else
			{
				String name = readName(in);
				byte[] buffer = new byte[wanted];
				int length = adapter.getxattr(req, nodeID, name, 0, buffer);
				value = new byte[length];
				// When the value is longer than wanted, the array keeps its length but is not
				// filled. It is then only used as a size, or it leads to ERANGE.
				if (length <= wanted)
					System.arraycopy(buffer, 0, value, 0, length);
			}
			// A size probe gets struct fuse_getxattr_out (length, padding) instead of the data.
			if (wanted == 0)
				out.putInt(value.length).putInt(0);
			else if (value.length > wanted)
				throw new InodeException(OSErrorCodes.ERANGE);
			else
				out.put(value);
			break;
		default:
			throw new InodeException(OSErrorCodes.ENOSYS);
		}
	}

	/**
	 * Writes struct fuse_entry_out: node id, generation, the entry and attribute valid times in
	 * seconds, zero nanosecond parts, then the attributes.
	 */
	private void putEntry(ByteBuffer out, FUSEInode<?> inode) throws InodeException
	{
		FUSEAttr attr = inode.getAttr();
		// An inode with no attributes becomes EIO rather than a reply with missing fields.
		if (attr == null)
			throw new InodeException(OSErrorCodes.EIO);
		out.putLong(inode.getInodeNum()).putLong(inode.getGeneration());
		out.putLong(kValidSeconds).putLong(kValidSeconds).putInt(0).putInt(0);
		putAttr(out, inode.getInodeNum(), attr);
	}

	private void putAttrOut(ByteBuffer out, FUSEAttr attr)
	{
		// Writes struct fuse_attr_out: the valid time, zero nanoseconds, padding, then the
		// attributes.
		out.putLong(kValidSeconds).putInt(0).putInt(0);
		putAttr(out, attr.getInode(), attr);
	}

	/**
	 * struct fuse_attr.
	 */
	private static void putAttr(ByteBuffer out, long ino, FUSEAttr attr)
	{
		// 6 longs and 10 ints make up the 88 bytes of struct fuse_attr; the final 0 is its
		// padding.
		out.putLong(ino).putLong(attr.getSize()).putLong(attr.getBlocks());
		out.putLong(attr.getATime().getSeconds()).putLong(attr.getMTime().getSeconds()).putLong(attr.getCTime().getSeconds());
		// The nanoseconds, and nlink two lines down, are narrowed to int to fit the protocol's
		// 32-bit fields.
		out.putInt((int)attr.getATime().getNanoseconds()).putInt((int)attr.getMTime().getNanoseconds()).putInt((int)attr.getCTime().getNanoseconds());
		out.putInt(attr.getMode()).putInt((int)attr.getNLink()).putInt(attr.getUID()).putInt(attr.getGID());
		out.putInt(attr.getRDev()).putInt(attr.getBlockSize()).putInt(0);
	}
}
