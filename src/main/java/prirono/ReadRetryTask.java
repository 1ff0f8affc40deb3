package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.XmlParser;

public class ReadRetryTask implements Runnable {

    /**
     * A parse failure is taken to mean the document is incomplete. Reading then resumes with the
     * same task on a new stream.
     */
    public void run() {
        if (ConfigRequest.isDebugLogging()) {
            ConfigRequest.logTo(ConfigReceiveTask.getOwner(owner), "Now read " + entry.handle.getBuffer().length() + " bytes");
        }
        try {
            ConfigRequest.setConfigNode(ConfigReceiveTask.getOwner(owner), XmlParser.parseBytes(entry.handle.getBuffer().toByteArray()));
            ConfigRequest.terminate(ConfigReceiveTask.getOwner(owner), 40001);
        } catch (LocatedException exception) {
            if (ConfigRequest.isDebugLogging()) {
                ConfigRequest.logTo(ConfigReceiveTask.getOwner(owner), "Exception caught - we assume that this is because we have more reading to do.");
            }
            // The existing buffer is passed on, so bytes already read are kept and later reads
            // append to them.
            entry.handle = new BufferedStream(ConfigRequest.getLoop(ConfigReceiveTask.getOwner(owner)), entry.handle.getBuffer(), 1, 9999);
            ConfigRequest.sendAndRun(ConfigReceiveTask.getOwner(owner), entry.handle, entry.task);
        }
    }

    final ConfigReceiveTask owner;
    private final TaskHolder entry;

    ReadRetryTask(ConfigReceiveTask owner, TaskHolder entry) {
        this.owner = owner;
        this.entry = entry;
    }
}
