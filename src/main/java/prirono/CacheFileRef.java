/*
 * Holds a writer together with a data file and an index file, and passes null and 2000 to the base
 * endpoint.
 */
package prirono;

import java.io.File;

public final class CacheFileRef extends BaseEndpoint {
    final AtomicFileWriter outer;
    private File dataFile;
    private File indexFile;

    CacheFileRef(AtomicFileWriter writer, File dataFile, File indexFile) {
        super(null, 2000);
        this.outer = writer;
        this.dataFile = dataFile;
        this.indexFile = indexFile;
    }
}
