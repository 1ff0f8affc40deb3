/*
 * Writes the owner's settings, taken as text from toString, to the given file when the task runs.
 */
package prirono;

import java.io.File;
import java.io.IOException;
import prirono.util.FileIO;

public final class ConfigSaveTask extends BaseEndpoint implements ThrowingTask {

    @Override
    public void run() {
        try {
            FileIO.writeText(owner.settings.toString(), file);
        } catch (final IOException e) {
            final String message = e.getMessage();
            Log2.log("When writing to " + file + ": " + message, "Could not save new configuration to disk", 15, "{%]/vv");
        }
    }

    ConfigSaveTask(final AtomicFileWriter _owner, final File _file) {
        super(null, 1990);
        owner = _owner;
        file = _file;
    }

    final AtomicFileWriter owner;

    private File file;

}
