// Stand-in for the FUSE kernel module and its mount, where this machine cannot mount (or is told
// not to). It plays the kernel's side of the FUSE device protocol (Linux <linux/fuse.h>, 7.x):
// the file system reads each request with readRequest and answers with writeReply, as it would
// read and write /dev/fuse. On mount it sends what listing the mounted tree and reading its files
// send (INIT, LOOKUP, GETATTR, OPENDIR/READDIR/RELEASEDIR, OPEN/READ/RELEASE), prints what comes
// back like ls -lR and cat, then sends DESTROY and ends the session as an unmount would.
package fuse.kernel;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FuseKernelStandIn
{
	static final int LOOKUP = 1, GETATTR = 3, OPEN = 14, READ = 15, RELEASE = 18, INIT = 26, OPENDIR = 27,
		READDIR = 28, RELEASEDIR = 29, DESTROY = 38;
	static final int kInHeaderSize = 40, kOutHeaderSize = 16, kAttrSize = 88;
	static final int kMaxDepth = 8, kMaxShownBytes = 4096, kReadSize = 4096;
	private static final byte[] kEnd = new byte[0];

	private final PrintStream out;
	private final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private long unique = 1;
	private volatile boolean mounted;
	private Thread session;

	public FuseKernelStandIn(PrintStream out)
	{
		this.out = out;
	}

	/** The next request for the file system; null once unmounted (the device's ENODEV). */
	public byte[] readRequest() throws InterruptedException
	{
		byte[] request = requests.take();
		if (request == kEnd)
		{
			requests.put(kEnd);
			return null;
		}
		return request;
	}

	/** One whole reply: struct fuse_out_header, then the answer. */
	public void writeReply(byte[] reply)
	{
		replies.add(reply);
	}

	public synchronized void mount(final String mountPath, String options)
	{
		out.println("[fuse stand-in] mount " + mountPath + " (" + options + ")");
		mounted = true;
		session = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// INIT carries flags 0, so no capabilities are offered, unlike the Linux
					// kernel, which advertises the FUSE features it supports in this field.
					byte[] init = call(INIT, 0, ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putInt(7).putInt(31)
						.putInt(128 * 1024).putInt(0).array());
					ByteBuffer initOut = reply(init);
					out.println("[fuse stand-in] INIT answered protocol " + initOut.getInt() + "." + initOut.getInt());
					Attr root = getattr(1);
					print(root, mountPath);
					walk(1, mountPath, 1);
					call(DESTROY, 0, new byte[0]);
				}
				catch (Exception e)
				{
					out.println("[fuse stand-in] session ended: " + e);
				}
				unmount();
			}
		}, "fuse stand-in kernel");
		session.setDaemon(true);
		session.start();
	}

	public void unmount()
	{
		if (mounted)
		{
			mounted = false;
			requests.add(kEnd);
			out.println("[fuse stand-in] unmounted");
		}
	}

	static class Attr
	{
		long nodeID, ino, size, mtime;
		int mode, nlink, uid, gid;
	}

	static class Entry
	{
		long ino, off;
		int type;
		String name;
	}

	private byte[] call(int opcode, long nodeID, byte[] body) throws Exception
	{
		long id = unique++;
		ByteBuffer request = ByteBuffer.allocate(kInHeaderSize + body.length).order(ByteOrder.nativeOrder());
		// The uid, gid and pid fields are always sent as 0, whereas the kernel fills in the
		// calling process's credentials.
		request.putInt(kInHeaderSize + body.length).putInt(opcode).putLong(id).putLong(nodeID).putInt(0).putInt(0).putInt(0).putInt(0);
		request.put(body);
		requests.put(request.array());
		// Requests go out one at a time, each waiting at most 60 seconds for its answer; the Linux
		// kernel keeps many requests in flight at once.
		byte[] reply = replies.poll(60, TimeUnit.SECONDS);
		if (reply == null)
			throw new IllegalStateException("no answer to opcode " + opcode);
		ByteBuffer header = ByteBuffer.wrap(reply).order(ByteOrder.nativeOrder());
		if (header.getInt(0) != reply.length || header.getLong(8) != id)
			throw new IllegalStateException("malformed answer to opcode " + opcode);
		int error = header.getInt(4);
		if (error != 0)
			throw new ErrnoException(-error);
		return reply;
	}

	static class ErrnoException extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int errno;

		ErrnoException(int errno)
		{
			super("errno " + errno);
			this.errno = errno;
		}
	}

	private static ByteBuffer reply(byte[] reply)
	{
		ByteBuffer buffer = ByteBuffer.wrap(reply).order(ByteOrder.nativeOrder());
		buffer.position(kOutHeaderSize);
		return buffer;
	}

	private static byte[] name(String name)
	{
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] withNul = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, withNul, 0, bytes.length);
		return withNul;
	}

	private static Attr readAttr(ByteBuffer buffer, long nodeID)
	{
		Attr attr = new Attr();
		attr.nodeID = nodeID;
		attr.ino = buffer.getLong();
		attr.size = buffer.getLong();
		buffer.getLong();	// blocks
		buffer.getLong();	// atime
		attr.mtime = buffer.getLong();
		buffer.getLong();	// ctime
		buffer.position(buffer.position() + 12);	// nanoseconds
		attr.mode = buffer.getInt();
		attr.nlink = buffer.getInt();
		attr.uid = buffer.getInt();
		attr.gid = buffer.getInt();
		buffer.position(buffer.position() + 12);	// rdev, blksize, flags
		return attr;
	}

	private Attr getattr(long nodeID) throws Exception
	{
		ByteBuffer buffer = reply(call(GETATTR, nodeID, new byte[16]));
		buffer.position(buffer.position() + 16);	// attr_valid, nsec, dummy
		return readAttr(buffer, nodeID);
	}

	private Attr lookup(long parent, String name) throws Exception
	{
		// Looked-up nodes are never released with FORGET, unlike the kernel, which sends FORGET to
		// drop its lookup counts.
		ByteBuffer buffer = reply(call(LOOKUP, parent, name(name)));
		long nodeID = buffer.getLong();
		buffer.position(buffer.position() + 32);	// generation, entry/attr valid and nsec
		return readAttr(buffer, nodeID);
	}

	private List<Entry> readdir(long nodeID) throws Exception
	{
		long fh = reply(call(OPENDIR, nodeID, new byte[8])).getLong();
		List<Entry> entries = new ArrayList<Entry>();
		try
		{
			long offset = 0;
			while (true)
			{
				ByteBuffer in = ByteBuffer.allocate(40).order(ByteOrder.nativeOrder());
				in.putLong(fh).putLong(offset).putInt(kReadSize);
				ByteBuffer buffer = reply(call(READDIR, nodeID, in.array()));
				if (!buffer.hasRemaining())
					break;
				while (buffer.remaining() >= 24)
				{
					int start = buffer.position();
					Entry entry = new Entry();
					entry.ino = buffer.getLong();
					entry.off = buffer.getLong();
					int nameLength = buffer.getInt();
					entry.type = buffer.getInt();
					byte[] nameBytes = new byte[nameLength];
					buffer.get(nameBytes);
					entry.name = new String(nameBytes, StandardCharsets.UTF_8);
					entries.add(entry);
					offset = entry.off;
					buffer.position(Math.min(buffer.limit(), start + ((24 + nameLength + 7) & ~7)));
				}
			}
		}
		finally
		{
			call(RELEASEDIR, nodeID, ByteBuffer.allocate(24).order(ByteOrder.nativeOrder()).putLong(fh).array());
		}
		return entries;
	}

	private void cat(Attr attr, String path) throws Exception
	{
		long fh = reply(call(OPEN, attr.nodeID, new byte[8])).getLong();
		try
		{
			ByteBuffer in = ByteBuffer.allocate(40).order(ByteOrder.nativeOrder());
			// A single READ of at most 4096 bytes, where cat keeps reading to end of file.
			in.putLong(fh).putLong(0).putInt(kMaxShownBytes);
			ByteBuffer data = reply(call(READ, attr.nodeID, in.array()));
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			out.println("----- " + path + " (" + attr.size + " bytes" + (attr.size > bytes.length ? ", first " + bytes.length + " shown" : "") + ") -----");
			out.println(new String(bytes, StandardCharsets.UTF_8));
			out.println("----- end of " + path + " -----");
		}
		finally
		{
			call(RELEASE, attr.nodeID, ByteBuffer.allocate(24).order(ByteOrder.nativeOrder()).putLong(fh).array());
		}
	}

	private void walk(long nodeID, String path, int depth) throws Exception
	{
		List<Entry> entries;
		try
		{
			entries = readdir(nodeID);
		}
		catch (ErrnoException e)
		{
			out.println("ls: " + path + ": errno " + e.errno);
			return;
		}
		for (Entry entry : entries)
		{
			if (entry.name.equals(".") || entry.name.equals(".."))
				continue;
			String childPath = path + (path.endsWith("/") ? "" : "/") + entry.name;
			Attr attr;
			try
			{
				attr = lookup(nodeID, entry.name);
			}
			catch (ErrnoException e)
			{
				out.println("ls: " + childPath + ": errno " + e.errno);
				continue;
			}
			print(attr, childPath);
			if ((attr.mode & 0170000) == 0040000)
			{
				// Directories below kMaxDepth are printed but not entered, unlike ls -lR.
				if (depth < kMaxDepth)
					walk(attr.nodeID, childPath, depth + 1);
			}
			else if ((attr.mode & 0170000) == 0100000)
			{
				try
				{
					cat(attr, childPath);
				}
				catch (ErrnoException e)
				{
					out.println("cat: " + childPath + ": errno " + e.errno);
				}
			}
		}
	}

	private void print(Attr attr, String path)
	{
		// Only directories get a type letter, so symlinks and other non-regular files show '-';
		// set-ID and sticky bits are left out and owners stay numeric, unlike ls.
		StringBuilder mode = new StringBuilder((attr.mode & 0170000) == 0040000 ? "d" : "-");
		String bits = "rwxrwxrwx";
		for (int i = 0; i < 9; i++)
			mode.append((attr.mode & (0400 >> i)) != 0 ? bits.charAt(i) : '-');
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(attr.mtime * 1000));
		out.println(String.format("%s %3d %5d %5d %10d %s %s", mode, attr.nlink, attr.uid, attr.gid, attr.size, date, path));
	}
}
