package prirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import prirono.util.LocatedException;

public class LinkUriTest {

    @Test
    public void aQueryValueIsReadAndAMissingOneIsReportedAsRequired() throws Exception {
        LinkUri uri = new LinkUri("/live?channel=news");
        assertEquals("news", uri.requireAttribute("channel"));
        assertThrows(LocatedException.class, () -> uri.requireAttribute("quality"));
    }
}
