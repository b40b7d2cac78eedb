// Stand-in for the network file-system library's IndelibleEntity (served by no registry): the kind
// of object an entity ID names (a client or server that authenticates).
package com.qualatia.indelible.indeliblefs;

public class IndelibleEntity
{
}
