/*
 * Wraps a rebranding package around a Loader that says where its content lives. The only Loader
 * here is ZipLoader, which holds one zip File.
 */
package z9.webserver.rebranding;

import java.io.File;

/** One rebranding package and where its content is loaded from. */
public class RebrandingPackage {

    /** Where a package's content comes from. */
    public interface Loader {
    }

    /** Content held in one zip file. */
    public static class ZipLoader implements Loader {

        private final File file;

        public ZipLoader(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    private final Loader loader;

    public RebrandingPackage(Loader loader) {
        this.loader = loader;
    }

    public Loader getLoader() {
        return loader;
    }
}
