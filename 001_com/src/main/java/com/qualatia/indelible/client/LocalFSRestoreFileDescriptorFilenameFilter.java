/*
 * Adapts a FileLikeFilenameFilter to java.io.FilenameFilter. It always rejects ".indelible-info",
 * then asks the wrapped filter with the stored descriptor as the directory.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.FileLikeFilenameFilter;

import java.io.File;
import java.io.FilenameFilter;

class LocalFSRestoreFileDescriptorFilenameFilter implements FilenameFilter
{
    private LocalFSRestoreFileDescriptor fileLikeDir;
    private FileLikeFilenameFilter filter;
    
    public LocalFSRestoreFileDescriptorFilenameFilter(LocalFSRestoreFileDescriptor fileLikeDir, FileLikeFilenameFilter filter)
    {
        this.fileLikeDir = fileLikeDir;
        this.filter = filter;
    }
    @Override
    public boolean accept(File dir, String name) {
        if (name.equals(".indelible-info"))
            return false;
        // The File argument is ignored; a null filter accepts every other name.
        if (filter == null || filter.accept(fileLikeDir, name))
            return true;
        return false;
    }
}
