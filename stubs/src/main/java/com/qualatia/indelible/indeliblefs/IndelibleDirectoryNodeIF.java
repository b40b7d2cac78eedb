// Stand-in for the network file-system library's IndelibleDirectoryNodeIF (served by no registry):
// a directory node of a network volume.
package com.qualatia.indelible.indeliblefs;

public interface IndelibleDirectoryNodeIF
{
}
