package prirono.osa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import prirono.ProblemReport;
import prirono.util.xml.XmlParser;

public class StreamPlayerTest {

    private static Problem problemIn(String reply) throws Exception {
        return ProblemFactory.create(ProblemReport.fromNode(XmlParser.parseString(reply), true));
    }

    private static String tooold(String... args) {
        StringBuilder pargs = new StringBuilder();
        for (String arg : args) {
            pargs.append("<parg arg=\"").append(arg).append("\"/>");
        }
        return "<e id=\"1\" cmd=\"isstopped2\"><problem><pitem problemid=\"tooold\">" + pargs + "</pitem></problem></e>";
    }

    @Test
    public void aToooldProblemGivesOldestLessLatencyLessNewestAsTheLargestLatency() throws Exception {
        Problem problem = problemIn(tooold("prirono://demo/live/news", "2", "50", "3", "120"));
        assertTrue(problem.hasProblemId("tooold"));
        assertEquals(45, StreamPlayer.getMaxLiveLatencyFromToooldProblem(problem));
    }

    @Test
    public void withoutFiveNumericArgumentsOrATooOldItemTheLatencyIsZero() throws Exception {
        assertEquals(0, StreamPlayer.getMaxLiveLatencyFromToooldProblem(problemIn(tooold("link", "2", "50", "3"))));
        assertEquals(0, StreamPlayer.getMaxLiveLatencyFromToooldProblem(problemIn(tooold("link", "x", "50", "3", "120"))));
        Problem other = problemIn("<e><problem><pitem problemid=\"notfound\"/></problem></e>");
        assertFalse(other.hasProblemId("tooold"));
        assertEquals(0, StreamPlayer.getMaxLiveLatencyFromToooldProblem(other));
    }
}
