package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.NativeSize;
import com.pelrozo.lang.jnaerator.runtime.Structure;
import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

/**
 * Native table of filesystem callbacks handed to FUSE. Each field is one function-pointer slot,
 * and the library finds each slot by its offset. The declared order and count must therefore match
 * the native struct exactly: inserting, removing or reordering a field moves every later callback
 * into the wrong slot. A field left null is written as a null pointer, which the library treats as
 * an unimplemented operation. JNA releases the native stub of a Callback once the Java object is
 * garbage collected, so every assigned callback must stay strongly reachable while the filesystem
 * is mounted.
 */
public class fuse_operations extends Structure<fuse_operations, fuse_operations.ByValue, fuse_operations.ByReference > {
	/** Get file attributes. Similar to stat(). The 'st_dev' and 'st_blksize' fields are ignored. The 'st_ino' field is ignored except if the 'use_ino' mount option is given. */
	public getattr_callback getattr;
	/** Read the target of a symbolic link */
	public readlink_callback readlink;
	/** Deprecated, use readdir() instead */
	public getdir_callback getdir;
	/** Create a file node. this is called for creation of all non-directory, non-symlink nodes. If the filesystem defines a create() method, then for regular files that will be called instead. */
	public mknod_callback mknod;
	/** Create a directory */
	public mkdir_callback mkdir;
	/** Remove a file */
	public unlink_callback unlink;
	/** Remove a directory */
	public rmdir_callback rmdir;
	/** Create a symbolic link */
	public symlink_callback symlink;
	/** Rename a file */
	public rename_callback rename;
	/** Create a hard link to a file */
	public link_callback link;
	/** Change the permission bits of a fuse_file */
	public chmod_callback chmod;
	/** Change the owner and group of a fuse_file */
	public chown_callback chown;
	/** Change the size of a fuse_file */
	public truncate_callback truncate;
	/** Change the access and modification times of a fuse_file. Deprecated, use utimens() instead. */
	public utime_callback utime;
	/** File open operation. No creation (via create()), or truncation (O_TRUNC) flags will be passed to open(). Open should check if the operation is permitted for the given flags (fi-&gt;flags). Optionally open may also return an arbitrary filehandle in the fuse_file_info structure, which will be passed to all file operations. */
	public open_callback open;
	/** Read data from an open fuse_file. Read should return exactly the number of bytes requested except on EOF or error, otherwise the rest of the data will be substituted with zeroes. An exception to this is when the 'direct_io' mount option is specified, in which case the return value of the read system call will reflect the return value of this operation. */
	public read_callback read;
	/** Write data to an open fuse_file. Write should return exactly the number of bytes requested except on error. An exception to this is when the 'direct_io' mount option is specified, in which case the return value of the write system call will reflect the return value of this operation. */
	public write_callback write;
	/** Get file system statistics. The 'f_frsize', 'f_favail', 'f_fsid' and 'f_flag' fields are ignored */
	public statfs_callback statfs;
	/**
	 * Possibly flush cached data. BIG NOTE: This is not equivalent to fsync(). It's not a request to sync dirty data. Flush is called on each close() of a file descriptor. So if a filesystem wants to return write errors in close() and the file has cached dirty data, this is a good place to write back data and return any errors. Since many applications ignore close() errors this is not always useful. NOTE: The flush() method may be called more than once for each open(). This happens if more than one fuse_file descriptor refers to an open fuse_file handle, e.g. due to dup(), dup2() or fork() calls. It is not possible to determine if a flush is final, so each flush should be treated equally. Multiple write-flush sequences are relatively rare, so this shouldn't be a problem. Filesystems shouldn't assume that flush will always be called after some writes, or that if will be called at all.
	 */
	public flush_callback flush;
	/** Release an open fuse_file. Release is called when there are no more references to an open fuse_file: all fuse_file descriptors are closed and all memory mappings are unmapped. For every open() there will be exactly one release() call with the same flags and fuse_file descriptor. It is possible to have a fuse_file opened more than once, in which case only the last release will mean, that no more reads/writes will happen on the fuse_file. The return value of release is ignored. */
	public release_callback release;
	/** Synchronize file contents. If the datasync parameter is non-zero, then only the user data should be flushed, not the metadata. */
	public fsync_callback fsync;
	/** Set extended attributes */
	public setxattr_callback setxattr;
	/** Get extended attributes */
	public getxattr_callback getxattr;
	/** List extended attributes */
	public listxattr_callback listxattr;
	/** Remove extended attributes */
	public removexattr_callback removexattr;
	/** Open directory. Unless the 'default_permissions' mount option is given, this method should check if opendir is permitted for this directory. Optionally opendir may also return an arbitrary filehandle in the fuse_file_info structure, which will be passed to readdir, closedir and fsyncdir. */
	public opendir_callback opendir;
	/**
	 * Read directory. This supersedes the old getdir() interface. New applications should use this. The filesystem may choose between two modes of operation: 1) The readdir implementation ignores the offset parameter, and passes zero to the filler function's offset. The filler function will not return '1' (unless an error happens), so the whole directory is read in a single readdir operation. This works just like the old getdir() method. 2) The readdir implementation keeps track of the offsets of the directory entries. It uses the offset parameter and always passes non-zero offset to the filler function. When the buffer is full (or an error happens) the filler function will return '1'.
	 */
	public readdir_callback readdir;
	/** Release directory. */
	public releasedir_callback releasedir;
	/** Synchronize directory contents. If the datasync parameter is non-zero, then only the user data should be flushed, not the metadata. */
	public fsyncdir_callback fsyncdir;
	/** Initialize filesystem. The return value will passed in the private_data field of fuse_context to all file operations and as a parameter to the destroy() method. */
	public init_callback init;
	/** Clean up filesystem */
	public destroy_callback destroy;
	/** Check file access permissions. This will be called for the access() system call. If the 'default_permissions' mount option is given, this method is not called. */
	public access_callback access;
	/** Create and open a file. If the fuse_file does not exist, first create it with the specified mode, and then open it. If this method is not implemented, the mknod() and open() methods will be called instead. */
	public create_callback create;
	/** Change the size of an open fuse_file. This method is called instead of the truncate() method if the truncation was invoked from an ftruncate() system call. If this method is not implemented, the truncate() method will be called instead. */
	public ftruncate_callback ftruncate;
	/** Get attributes from an open fuse_file. This method is called instead of the getattr() method if the fuse_file information is available. */
	public fgetattr_callback fgetattr;
	/** Perform POSIX file locking operation. The cmd argument will be either F_GETLK, F_SETLK or F_SETLKW. For the meaning of fields in 'struct flock' see the man page for fcntl(2). The l_whence field will always be set to SEEK_SET. For checking lock ownership, the 'fuse_file_operations.owner' argument must be used. For F_GETLK operation, the library will first check currently held locks, and if a conflicting lock is found it will return information without calling this method. */
	public lock_callback lock;
	/** Change the access and modification times of a fuse_file. */
	public utimens_callback utimens;
	/** Map block index within fuse_file to block index within device. Note: This makes sense only for block device backed filesystems mounted with the 'blkdev' option */
	public bmap_callback bmap;
	/**
	 * The reserved slots only hold offsets for later entries. They keep their place even when
	 * null, and removing any of them shifts the Mac-specific callbacks below onto the wrong
	 * entries.
	 */
	public reserved00_callback reserved00;
	public reserved01_callback reserved01;
	public reserved02_callback reserved02;
	public reserved03_callback reserved03;
	public reserved04_callback reserved04;
	public reserved05_callback reserved05;
	public reserved06_callback reserved06;
	public reserved07_callback reserved07;
	public reserved08_callback reserved08;
	public reserved09_callback reserved09;
	/** Entries from here on follow the Mac OS build of FUSE, to stay binary compatible with it */
	public reserved10_callback reserved10;
	/**
	 * Mac-specific operations. As with the others, a null field reports the operation as
	 * unimplemented.
	 */
	public setvolname_callback setvolname;
	public exchange_callback exchange;
	public getxtimes_callback getxtimes;
	public setbkuptime_callback setbkuptime;
	public setchgtime_callback setchgtime;
	public setcrtime_callback setcrtime;
	public chflags_callback chflags;
	public setattr_x_callback setattr_x;
	public fsetattr_x_callback fsetattr_x;
	/**
	 * Factories the Structure base uses to build the by-reference, by-value and plain variants of
	 * this type.
	 */
	protected fuse_operations.ByReference newByReference() { return new fuse_operations.ByReference(); }
	protected fuse_operations.ByValue newByValue() { return new fuse_operations.ByValue(); }
	protected fuse_operations newInstance() { return new fuse_operations(); }
	public static fuse_operations[] newArray(int arrayLength) {
		return Structure.newArray(fuse_operations.class, arrayLength);
	}
	/**
	 * Marker subclass: a field or parameter of this type carries the whole table inline rather
	 * than as a pointer.
	 */
	public static class ByValue extends fuse_operations implements Structure.ByValue {
		
	}
	/**
	 * Get file attributes. Similar to stat(). The 'st_dev' and 'st_blksize' fields are ignored. The 'st_ino' field is ignored except if the 'use_ino' mount option is given.<br>
	 * C type : getattr_callback
	 */
	public static interface getattr_callback extends Callback {
		/**
		 * Every int-returning callback here returns 0, or a non-negative count, on success and a
		 * negated errno value on failure. path is a NUL-terminated C string owned by the library,
		 * so read it during the call and keep no reference to the Pointer. Changes to stbuf fields
		 * are copied back to native memory when the callback returns.
		 */
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.stat stbuf);
	};
	/**
	 * Read the target of a symbolic link<br>
	 * C type : readlink_callback
	 */
	public static interface readlink_callback extends Callback {
		/**
		 * size counts the terminating NUL, so at most size - 1 characters of the target fit.
		 * Longer targets are truncated, and the result is 0, not the length.
		 */
		public int apply(Pointer path, Pointer buf, NativeSize size);
	};
	/**
	 * Deprecated, use readdir() instead<br>
	 * C type : getdir_callback
	 */
	public static interface getdir_callback extends Callback {
		/**
		 * Each entry is reported by calling filler together with handle.
		 */
		public int apply(Pointer path, FuseLibrary.fuse_dirhandle handle, FuseLibrary.fuse_dirfil_t filler);
	};
	/**
	 * Create a file node. this is called for creation of all non-directory, non-symlink nodes. If the filesystem defines a create() method, then for regular files that will be called instead.<br>
	 * C type : mknod_callback
	 */
	public static interface mknod_callback extends Callback {
		/**
		 * mode carries both the file type and the permission bits. rdev matters only for character
		 * or block device nodes.
		 */
		public int apply(Pointer path, short mode, int rdev);
	};
	/**
	 * Create a directory<br>
	 * C type : mkdir_callback
	 */
	public static interface mkdir_callback extends Callback {
		public int apply(Pointer path, short mode);
	};
	/**
	 * Remove a file<br>
	 * C type : unlink_callback
	 */
	public static interface unlink_callback extends Callback {
		public int apply(Pointer path);
	};
	/**
	 * Remove a directory<br>
	 * C type : rmdir_callback
	 */
	public static interface rmdir_callback extends Callback {
		public int apply(Pointer path);
	};
	/**
	 * Create a symbolic link<br>
	 * C type : symlink_callback
	 */
	public static interface symlink_callback extends Callback {
		public int apply(Pointer target, Pointer linkpath);
	};
	/**
	 * Rename a file<br>
	 * C type : rename_callback
	 */
	public static interface rename_callback extends Callback {
		public int apply(Pointer from, Pointer to);
	};
	/**
	 * Create a hard link to a file<br>
	 * C type : link_callback
	 */
	public static interface link_callback extends Callback {
		public int apply(Pointer oldpath, Pointer newpath);
	};
	/**
	 * Change the permission bits of a fuse_file<br>
	 * C type : chmod_callback
	 */
	public static interface chmod_callback extends Callback {
		public int apply(Pointer path, short mode);
	};
	/**
	 * Change the owner and group of a fuse_file<br>
	 * C type : chown_callback
	 */
	public static interface chown_callback extends Callback {
		public int apply(Pointer path, short uid, short gid);
	};
	/**
	 * Change the size of a fuse_file<br>
	 * C type : truncate_callback
	 */
	public static interface truncate_callback extends Callback {
		/**
		 * size is a 64-bit value, so sizes past 2 GiB fit without overflow.
		 */
		public int apply(Pointer path, long size);
	};
	/**
	 * Change the access and modification times of a fuse_file. Deprecated, use utimens() instead.<br>
	 * C type : utime_callback
	 */
	public static interface utime_callback extends Callback {
		/**
		 * buf holds access and modification times in whole seconds. utimens receives the same
		 * change with nanosecond precision.
		 */
		public int apply(Pointer path, FuseLibrary.utimbuf buf);
	};
	/**
	 * File open operation. No creation (via create()), or truncation (O_TRUNC) flags will be passed to open(). Open should check if the operation is permitted for the given flags (fi-&gt;flags). Optionally open may also return an arbitrary filehandle in the fuse_file_info structure, which will be passed to all file operations.<br>
	 * C type : open_callback
	 */
	public static interface open_callback extends Callback {
		/**
		 * Any handle stored in fi comes back in fi on every later call for this open file, up to
		 * and including release.
		 */
		public int apply(Pointer path, fuse_file_info fi);
	};
	/**
	 * Read data from an open fuse_file. Read should return exactly the number of bytes requested except on EOF or error, otherwise the rest of the data will be substituted with zeroes. An exception to this is when the 'direct_io' mount option is specified, in which case the return value of the read system call will reflect the return value of this operation.<br>
	 * C type : read_callback
	 */
	public static interface read_callback extends Callback {
		/**
		 * Copy at most size bytes into buf, starting at file position offset, and return the count
		 * copied. Example: size 4096 at offset 8192 of a 10000-byte file gives 1808.
		 */
		public int apply(Pointer path, Pointer buf, NativeSize size, long offset, fuse_file_info fi);
	};
	/**
	 * Write data to an open fuse_file. Write should return exactly the number of bytes requested except on error. An exception to this is when the 'direct_io' mount option is specified, in which case the return value of the write system call will reflect the return value of this operation.<br>
	 * C type : write_callback
	 */
	public static interface write_callback extends Callback {
		/**
		 * buf is library memory holding size bytes to store at offset. It is valid only during the
		 * call.
		 */
		public int apply(Pointer path, Pointer buf, NativeSize size, long offset, fuse_file_info fi);
	};
	/**
	 * Get file system statistics. The 'f_frsize', 'f_favail', 'f_fsid' and 'f_flag' fields are ignored<br>
	 * C type : statfs_callback
	 */
	public static interface statfs_callback extends Callback {
		/**
		 * The counts in stbuf are 32-bit Java ints; see statvfs.
		 */
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.statvfs stbuf);
	};
	/**
	 * Possibly flush cached data. BIG NOTE: This is not equivalent to fsync(). It's not a request to sync dirty data. Flush is called on each close() of a file descriptor. So if a filesystem wants to return write errors in close() and the file has cached dirty data, this is a good place to write back data and return any errors. Since many applications ignore close() errors this is not always useful. NOTE: The flush() method may be called more than once for each open(). This happens if more than one fuse_file descriptor refers to an open fuse_file handle, e.g. due to dup(), dup2() or fork() calls. It is not possible to determine if a flush is final, so each flush should be treated equally. Multiple write-flush sequences are relatively rare, so this shouldn't be a problem. Filesystems shouldn't assume that flush will always be called after some writes, or that if will be called at all.<br>
	 * C type : flush_callback
	 */
	public static interface flush_callback extends Callback {
		public int apply(Pointer path, fuse_file_info fi);
	};
	/**
	 * Release an open fuse_file. Release is called when there are no more references to an open fuse_file: all fuse_file descriptors are closed and all memory mappings are unmapped. For every open() there will be exactly one release() call with the same flags and fuse_file descriptor. It is possible to have a fuse_file opened more than once, in which case only the last release will mean, that no more reads/writes will happen on the fuse_file. The return value of release is ignored.<br>
	 * C type : release_callback
	 */
	public static interface release_callback extends Callback {
		/**
		 * This is the last call that receives this open's handle, so any resource behind it can be
		 * freed here.
		 */
		public int apply(Pointer path, fuse_file_info fi);
	};
	/**
	 * Synchronize file contents. If the datasync parameter is non-zero, then only the user data should be flushed, not the metadata.<br>
	 * C type : fsync_callback
	 */
	public static interface fsync_callback extends Callback {
		public int apply(Pointer path, int isdatasync, fuse_file_info fi);
	};
	/**
	 * Set extended attributes<br>
	 * C type : setxattr_callback
	 */
	public static interface setxattr_callback extends Callback {
		/**
		 * flags carry the create/replace options of setxattr(2). position is a byte offset into
		 * the attribute value.
		 */
		public int apply(Pointer path, Pointer name, Pointer value, NativeSize size, int flags, int position);
	};
	/**
	 * Get extended attributes<br>
	 * C type : getxattr_callback
	 */
	public static interface getxattr_callback extends Callback {
		/**
		 * When size is 0, return the attribute's length without writing to value, so the caller
		 * can size a buffer. Otherwise return the number of bytes copied.
		 */
		public int apply(Pointer path, Pointer name, Pointer value, NativeSize size, int position);
	};
	/**
	 * List extended attributes<br>
	 * C type : listxattr_callback
	 */
	public static interface listxattr_callback extends Callback {
		/**
		 * list receives NUL-separated names, and size 0 asks only for the bytes needed. Example:
		 * names "a" and "bc" need 5 bytes.
		 */
		public int apply(Pointer path, Pointer list, NativeSize size);
	};
	/**
	 * Remove extended attributes<br>
	 * C type : removexattr_callback
	 */
	public static interface removexattr_callback extends Callback {
		public int apply(Pointer path, Pointer name);
	};
	/**
	 * Open directory. Unless the 'default_permissions' mount option is given, this method should check if opendir is permitted for this directory. Optionally opendir may also return an arbitrary filehandle in the fuse_file_info structure, which will be passed to readdir, closedir and fsyncdir.<br>
	 * C type : opendir_callback
	 */
	public static interface opendir_callback extends Callback {
		public int apply(Pointer path, fuse_file_info fi);
	};
	/**
	 * Read directory. This supersedes the old getdir() interface. New applications should use this. The filesystem may choose between two modes of operation: 1) The readdir implementation ignores the offset parameter, and passes zero to the filler function's offset. The filler function will not return '1' (unless an error happens), so the whole directory is read in a single readdir operation. This works just like the old getdir() method. 2) The readdir implementation keeps track of the offsets of the directory entries. It uses the offset parameter and always passes non-zero offset to the filler function. When the buffer is full (or an error happens) the filler function will return '1'.<br>
	 * C type : readdir_callback
	 */
	public static interface readdir_callback extends Callback {
		public int apply(Pointer path, Pointer buf, FuseLibrary.fuse_fill_dir_t filler, long offset, fuse_file_info fi);
	};
	/**
	 * Release directory.<br>
	 * C type : releasedir_callback
	 */
	public static interface releasedir_callback extends Callback {
		public int apply(Pointer path, fuse_file_info fi);
	};
	/**
	 * Synchronize directory contents. If the datasync parameter is non-zero, then only the user data should be flushed, not the metadata.<br>
	 * C type : fsyncdir_callback
	 */
	public static interface fsyncdir_callback extends Callback {
		public int apply(Pointer path, int isdatasync, fuse_file_info fi);
	};
	/**
	 * Initialize filesystem. The return value will passed in the private_data field of fuse_context to all file operations and as a parameter to the destroy() method.<br>
	 * C type : init_callback
	 */
	public static interface init_callback extends Callback {
		/**
		 * Any Java object behind the returned Pointer must stay reachable until destroy runs.
		 */
		public Pointer apply(fuse_conn_info conn);
	};
	/**
	 * Clean up filesystem<br>
	 * C type : destroy_callback
	 */
	public static interface destroy_callback extends Callback {
		/**
		 * userdata is the Pointer that init returned.
		 */
		public void apply(Pointer userdata);
	};
	/**
	 * Check file access permissions. This will be called for the access() system call. If the 'default_permissions' mount option is given, this method is not called.<br>
	 * C type : access_callback
	 */
	public static interface access_callback extends Callback {
		/**
		 * mask combines R_OK, W_OK and X_OK, or is F_OK to test existence only.
		 */
		public int apply(Pointer path, int mask);
	};
	/**
	 * Create and open a file. If the fuse_file does not exist, first create it with the specified mode, and then open it. If this method is not implemented, the mknod() and open() methods will be called instead.<br>
	 * C type : create_callback
	 */
	public static interface create_callback extends Callback {
		/**
		 * A non-null create replaces the mknod-then-open pair for regular files. It must both
		 * create the file and fill fi as open does.
		 */
		public int apply(Pointer path, short mode, fuse_file_info fi);
	};
	/**
	 * Change the size of an open fuse_file. This method is called instead of the truncate() method if the truncation was invoked from an ftruncate() system call. If this method is not implemented, the truncate() method will be called instead.<br>
	 * C type : ftruncate_callback
	 */
	public static interface ftruncate_callback extends Callback {
		public int apply(Pointer path, long size, fuse_file_info fi);
	};
	/**
	 * Get attributes from an open fuse_file. This method is called instead of the getattr() method if the fuse_file information is available.<br>
	 * C type : fgetattr_callback
	 */
	public static interface fgetattr_callback extends Callback {
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.stat stbuf, fuse_file_info fi);
	};
	/**
	 * Perform POSIX file locking operation. The cmd argument will be either F_GETLK, F_SETLK or F_SETLKW. For the meaning of fields in 'struct flock' see the man page for fcntl(2). The l_whence field will always be set to SEEK_SET. For checking lock ownership, the 'fuse_file_operations.owner' argument must be used. For F_GETLK operation, the library will first check currently held locks, and if a conflicting lock is found it will return information without calling this method.<br>
	 * C type : lock_callback
	 */
	public static interface lock_callback extends Callback {
		/**
		 * For F_GETLK, the result is reported in lock itself, with l_type set to F_UNLCK when
		 * nothing conflicts.
		 */
		public int apply(Pointer path, fuse_file_info fi, int cmd, com.qualatia.util.macos.macosx.fuse.jnaerator.flock lock);
	};
	/**
	 * Change the access and modification times of a fuse_file.<br>
	 * C type : utimens_callback
	 */
	public static interface utimens_callback extends Callback {
		/**
		 * tv points to two consecutive timespec values: access time first, then modification time.
		 */
		public int apply(Pointer path, Pointer tv);
	};
	/**
	 * Map block index within fuse_file to block index within device. Note: This makes sense only for block device backed filesystems mounted with the 'blkdev' option<br>
	 * C type : bmap_callback
	 */
	public static interface bmap_callback extends Callback {
		/**
		 * On entry, idx holds the block index within the file. Replace it with the device block
		 * index before returning.
		 */
		public int apply(Pointer path, NativeSize blocksize, LongByReference idx);
	};
	/**
	 * All reserved slots share this signature. Only the slot's place in the table matters.
	 */
	public static interface reserved00_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved01_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved02_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved03_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved04_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved05_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved06_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved07_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved08_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved09_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface reserved10_callback extends Callback {
		public int apply(Pointer arg0, Pointer arg1, Pointer arg2, Pointer arg3, Pointer arg4, Pointer arg5, Pointer arg6, Pointer arg7);
	};
	public static interface setvolname_callback extends Callback {
		public int apply(Pointer name);
	};
	public static interface exchange_callback extends Callback {
		/**
		 * options is a C long, 32 or 64 bits depending on the platform, hence NativeLong.
		 */
		public int apply(Pointer path, Pointer newpath, NativeLong options);
	};
	public static interface getxtimes_callback extends Callback {
		/**
		 * Fill both bkuptime and crtime. Their fields are copied back when the callback returns.
		 */
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.timespec bkuptime, com.qualatia.util.macos.macosx.fuse.jnaerator.timespec crtime);
	};
	public static interface setbkuptime_callback extends Callback {
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.timespec tv);
	};
	public static interface setchgtime_callback extends Callback {
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.timespec tv);
	};
	public static interface setcrtime_callback extends Callback {
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.timespec tv);
	};
	public static interface chflags_callback extends Callback {
		/**
		 * flags are the chflags(2) bits for path.
		 */
		public int apply(Pointer path, int flags);
	};
	public static interface setattr_x_callback extends Callback {
		/**
		 * Only fields whose bit is set in attr.valid are meaningful. Test them with the wants
		 * methods before applying anything.
		 */
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.setattr_x attr);
	};
	public static interface fsetattr_x_callback extends Callback {
		/**
		 * Same as setattr_x, but for an open file identified by fi.
		 */
		public int apply(Pointer path, com.qualatia.util.macos.macosx.fuse.jnaerator.setattr_x attr, com.qualatia.util.macos.macosx.fuse.jnaerator.fuse_file_info fi);
	};
	/**
	 * Marker subclass: a field or parameter of this type is passed as a pointer to the table.
	 */
	public static class ByReference extends fuse_operations implements Structure.ByReference {
		
	};
}
