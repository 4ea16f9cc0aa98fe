package utils;

/**
 * Holds the internal and external SD card paths; either may be null.
 */
public class DirUtils {
    private final String mInSdCardPath;
    private final String mOutSdCardPath;

    public DirUtils(String inSdCardPath, String outSdCardPath) {
        mInSdCardPath  = inSdCardPath;
        mOutSdCardPath = outSdCardPath;
    }
}
