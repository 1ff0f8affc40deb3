package prirono;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RegionDataTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLoadedTableKeepsEveryRow() throws Exception {
        File file = folder.newFile("regions.csv");
        Files.write(file.toPath(), "20,30,NO,Norway\n1,10,SE,Sweden\n".getBytes(StandardCharsets.UTF_8));
        RegionData.reload(file, "none", null, "none");
        StringTable table = RegionData.getPrimaryTable();
        assertEquals(2, table.size());
        // Sorted by lower bound.
        assertEquals(1, table.offsetAt(0));
        assertEquals(10, table.lengthAt(0));
        assertEquals("SE", table.valueAt(0));
        assertEquals(20, table.offsetAt(1));
        assertEquals("NO", table.valueAt(1));
    }
}
