package com.qualatia.util.macos.macosx.fuse.jnaerator;

import com.pelrozo.lang.jnaerator.runtime.Bits;
import com.pelrozo.lang.jnaerator.runtime.Structure;

/**
 * Connection information, passed to the ->init() method<br>
 * Some of the elements are read-write, these can be changed to<br>
 * indicate the value requested by the filesystem.  The requested<br>
 * value must usually be smaller than the indicated value.<br>
 * FUSE_CAP_CASE_INSENSITIVE: filesystem is case insensitive<br>
 * FUSE_CAP_VOL_RENAME: filesystem supports setvolname callback<br>
 * FUSE_CAP_XTIMES: filesystem supports exchangedata and getxtimes callbacks
 */
public class fuse_conn_info extends Structure<fuse_conn_info, fuse_conn_info.ByValue, fuse_conn_info.ByReference > {
	/**
	 * C type : unsigned int<br>
	 * Major version of the protocol (read-only)
	 */
	public int proto_major;
	/**
	 * C type : unsigned int<br>
	 * Minor version of the protocol (read-only)
	 */
	public int proto_minor;
	/**
	 * C type : unsigned int<br>
	 * Is asynchronous read supported (read-write)
	 */
	public int async_read;
	/**
	 * C type : unsigned int<br>
	 * Maximum size of the write buffer<br>
	 * C type : unsigned int
	 */
	public int max_write;
	/**
	 * C type : unsigned int<br>
	 * Maximum readahead<br>
	 * C type : unsigned int
	 */
	public int max_readahead;
	/// C type : enable_struct
	public enable_struct enable;
	/// C type : unsigned int[26]
	public int[] reserved = new int[26];
	public fuse_conn_info() {
		super();
	}
	/**
	 * @param proto_major C type : unsigned int<br>
	 * @param proto_minor C type : unsigned int<br>
	 * @param async_read C type : unsigned int<br>
	 * @param max_write C type : unsigned int<br>
	 * @param max_readahead C type : unsigned int<br>
	 * @param enable C type : enable_struct<br>
	 * @param reserved C type : unsigned int[26]
	 */
	public fuse_conn_info(int proto_major, int proto_minor, int async_read, int max_write, int max_readahead, enable_struct enable, int reserved[]) {
		super();
		this.proto_major = proto_major;
		this.proto_minor = proto_minor;
		this.async_read = async_read;
		// These fields are unsigned in C but int here. A max_write of 0x80000000 or more reads as
		// negative, so use Integer.toUnsignedLong when comparing sizes.
		this.max_write = max_write;
		this.max_readahead = max_readahead;
		// enable is embedded by value, not pointed to, so its bits sit inside this struct between
		// max_readahead and reserved.
		this.enable = enable;
		// reserved must have exactly 26 entries, since its length fixes the struct size. A null
		// array throws NullPointerException.
		if ((reserved.length != this.reserved.length)) 
			throw new IllegalArgumentException("Wrong array size !");
		this.reserved = reserved;
	}
	protected ByReference newByReference() { return new ByReference(); }
	protected ByValue newByValue() { return new ByValue(); }
	protected fuse_conn_info newInstance() { return new fuse_conn_info(); }
	public static fuse_conn_info[] newArray(int arrayLength) {
		return Structure.newArray(fuse_conn_info.class, arrayLength);
	}
	/**
	 * The three capability flags are 1-bit fields packed into one unsigned int in declaration
	 * order. Reordering them changes which capability each bit sets.
	 */
	public static class enable_struct extends Structure<enable_struct, enable_struct.ByValue, enable_struct.ByReference > {
		/**
		 * Each flag holds only 0 or 1, because a byte value wider than one bit does not fit the
		 * field.
		 */
		@Bits(1)
		/// C type : unsigned int
		public byte case_insensitive;
		@Bits(1)
		/// C type : unsigned int
		public byte setvolname;
		@Bits(1)
		/// C type : unsigned int
		public byte xtimes;
		public enable_struct() {
			super();
		}
		/**
		 * @param case_insensitive C type : unsigned int<br>
		 * @param setvolname C type : unsigned int<br>
		 * @param xtimes C type : unsigned int
		 */
		public enable_struct(byte case_insensitive, byte setvolname, byte xtimes) {
			super();
			this.case_insensitive = case_insensitive;
			this.setvolname = setvolname;
			this.xtimes = xtimes;
		}
		protected ByReference newByReference() { return new ByReference(); }
		protected ByValue newByValue() { return new ByValue(); }
		protected enable_struct newInstance() { return new enable_struct(); }
		public static enable_struct[] newArray(int arrayLength) {
			return Structure.newArray(enable_struct.class, arrayLength);
		}
		public static class ByReference extends enable_struct implements Structure.ByReference {
			
		};
		public static class ByValue extends enable_struct implements Structure.ByValue {
			
		};
	};
	public static class ByReference extends fuse_conn_info implements Structure.ByReference {
		
	};
	public static class ByValue extends fuse_conn_info implements Structure.ByValue {
		
	};
}
