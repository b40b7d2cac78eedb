package com.qualatia.luwak;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Darwin struct msghdr for recvmsg, which carries the FUSE device descriptor a mount helper passes
 * back over a socket (SCM_RIGHTS in msg_control).
 */
@FieldOrder({"msg_name", "msg_namelen", "msg_iov", "msg_iovlen", "msg_control", "msg_controllen", "msg_flags"})
public class msghdr extends Structure
{
	public Pointer msg_name;
	public int msg_namelen;
	public Pointer msg_iov;
	public int msg_iovlen;
	public Pointer msg_control;
	public int msg_controllen;
	public int msg_flags;
}
