/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls. */
package DorroMex.Apis;

import java.io.File;

public class chd_wmp_apis {
    /** The file's size in bytes, 0 when it is missing. */
    public long CHD_WMP_File_GetSize(String path) {
        return new File(path).length();
    }
}
