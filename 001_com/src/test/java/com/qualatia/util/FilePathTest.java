/*
 * Checks FilePath normalization, equality and hash code across Java serialization, and the parent,
 * child, relative, suffix and component operations, using absolute and relative paths.
 */
package com.qualatia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class FilePathTest
{
	@Test
	public void roundTripsThroughStringAndSerialization() throws Exception
	{
		FilePath path = FilePath.getFilePath("/home//user/docs/a.txt/");
		// Doubled separators collapse and the trailing slash is dropped.
		Assert.assertEquals("/home/user/docs/a.txt", path.getPath());
		// Five components: the root "/" counts as component 0, then home, user, docs and a.txt.
		Assert.assertEquals(5, path.getNumComponents());
		Assert.assertEquals("/", path.getComponent(0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(path);
		out.close();
		FilePath readPath = (FilePath)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Assert.assertEquals(path, readPath);
		Assert.assertEquals(path.hashCode(), readPath.hashCode());
	}

	@Test
	public void parentChildAndRelativePaths()
	{
		FilePath root = FilePath.getFilePath("/");
		FilePath docs = root.getChild("home").getChild("docs");
		Assert.assertEquals("/home/docs", docs.getPath());
		Assert.assertEquals(root, root.getParent());
		Assert.assertEquals(root.getChild("home"), docs.getParent());
		// An absolute path given as the child has its components appended, giving
		// /home/docs/a/b.txt rather than replacing the path.
		FilePath file = docs.getChild(FilePath.getFilePath("/a/b.txt"));
		Assert.assertTrue(file.startsWith(docs));
		FilePath relative = file.getPathRelativeTo(docs);
		Assert.assertFalse(relative.isAbsolute());
		Assert.assertEquals("a/b.txt", relative.getPath());
		Assert.assertEquals(0, docs.getPathRelativeTo(docs).getNumComponents());
		Assert.assertEquals("/a/b.txt", relative.makeAbsolute().getPath());
		// makeAbsolute adds a leading "/" component, and removeLeadingComponent takes it off
		// again.
		Assert.assertEquals(relative, relative.makeAbsolute().removeLeadingComponent());
		Assert.assertEquals("a/b.txt.gz", relative.addSuffix(".gz").getPath());
		Assert.assertEquals("gz", relative.addExtension("gz").getSuffix());
		// /home/docs/a/b.txt has 5 components; removing the 4 trailing ones leaves the root.
		Assert.assertEquals(root, file.removeTrailingComponents(file.getNumComponents() - 1));
	}
}
