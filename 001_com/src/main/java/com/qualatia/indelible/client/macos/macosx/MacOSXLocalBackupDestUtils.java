package com.qualatia.indelible.client.macos.macosx;

/**
 * Fixed file names and suffixes used by the local backup destinations. MacOSXLocalCDDVDBackupDest
 * returns these values through its getters.
 */
public class MacOSXLocalBackupDestUtils {
    /**
     * MacOSXLocalCDDVDBackupDest declares the same three constants with the same values.
     */
    static final String infoDirName = ".indelible-info";
    static final String infoFileName = "indelible-backup-dest-info.xml";
    static final String keyFileName = "indelible-keys";

    /**
     *
     * @return  name of the information directory
     */
    public static String getInfoDirName()
    {
        return infoDirName;
    }

    /**
     *
     * @return      name of the information file
     */
    public static String getInfoFileName()
    {
        return infoFileName;
    }

    /**
     *
     * @param isPasswordProtected  whether or not the file to be compressed is password protected
     * @return name of a compressed file's extension
     */
    public static String getCompressedFileExtension(boolean isPasswordProtected)
    {
        // password protected files are compressed and then encrypted
        if (isPasswordProtected)
            return ".as.gz.enc";
        else
            return ".as.gz";
    }

    /**
     *
     * @return  name of an encrypted file's extension
     */
    public static String getEncryptedFileExtension()
    {
        // Used on its own, this suffix is distinct from the ".as.gz.enc" returned by
        // getCompressedFileExtension(true).
        return ".as.enc";
    }

    /**
     *
     * @return  name of the key file
     */
    public static String getKeyFileName()
    {
        return keyFileName;
    }

    /**
     *
     * @return  name of the file list
     */
    public static String getFileListFileName()
    {
        return "files";
    }

    /**
     *
     * @return  name of the disc information file
     */
    public static String getDiscInfoFileName()
    {
        return "discinfo";
    }
}
