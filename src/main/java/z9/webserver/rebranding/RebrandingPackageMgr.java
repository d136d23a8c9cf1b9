/*
 * Looks up rebranding packages by code as zip files in one folder and builds a new
 * RebrandingPackage on each call.
 */
package z9.webserver.rebranding;

import java.io.File;

/** Serves the rebranding package of each rebranding code from the file folder/code.zip. */
public class RebrandingPackageMgr {

    private final File folder;

    public RebrandingPackageMgr(File folder) {
        this.folder = folder;
    }

    /** The package for rebrandingCode, or null when its zip file is missing. */
    public RebrandingPackage getRebrandingPackage(int rebrandingCode) {
        // Code 7 gives folder/7.zip; a directory with that name fails isFile and also yields null.
        File file = new File(folder, rebrandingCode + ".zip");
        if (!file.isFile()) {
            return null;
        }
        return new RebrandingPackage(new RebrandingPackage.ZipLoader(file));
    }
}
