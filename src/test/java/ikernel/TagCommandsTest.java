/*
 * Shares one server across all tests: it starts once, runs one cycle before any test and closes
 * after all of them. The tests cover debug mode, the relative clock and the tag queries with their
 * argument errors. Because state is shared and test order is not fixed, a test that changes a tag
 * restores it in a finally block.
 */
package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 6, 7 and 9: debug mode, the tag queries and the relative clock
class TagCommandsTest {

	@TempDir
	static Path tmp;
	static IKernelServer s;

	@BeforeAll
	static void start() throws Exception {
		s = new IKernelServer(tmp).start();
		// One cycle gives the tags values before any query runs.
		IKernelServer.cycles(1);
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	@Test
	void debugModeFeedsSettagValuesIntoTheNextCycle() throws Exception {
		// Only 0 or 1 is accepted, and debugmode with no argument reports the current state.
		assertEquals("... Argument must be 0 or 1", s.send("debugmode 2"));
		assertEquals("false", s.send("debugmode"));
		assertEquals("... debug mode set to true", s.send("debugmode 1"));
		try {
			// the OPC read would bring back 65.5: in debug mode the rules see the value set
			assertEquals("OK", s.send("settag temp;70.5"));
			// Two cycles let the set value reach the rules and their gui21 output.
			IKernelServer.cycles(2);
			assertEquals("Temperatura 70.5", s.send("gui gui21"));
		} finally {
			s.send("debugmode 0");
			s.send("settag temp;65.5");
		}
	}

	@Test
	void relativeClockAnswersTheTimeSet() throws Exception {
		assertEquals("... Relative time set to 2026-01-01_10:07:00", s.send("setrelclock 2026-01-01_10:07:00"));
		// Only the tens of seconds are checked, since the clock moves on between the two commands.
		assertTrue(s.send("getrelclock").startsWith("2026-01-01_10:07:0"));
		assertEquals("... Command setrelclock needs an argument", s.send("setrelclock"));
	}

	@Test
	void tagQueriesAndTheirBadArguments() throws Exception {
		// getopctag takes the full OPC item name, while the short name is refused.
		assertEquals("65.5", s.send("getopctag " + IKernelServer.TEMP));
		assertEquals("... Argument is not a valid OPC tag", s.send("getopctag temp"));
		assertEquals("... Command GETOPCTAG needs an argument", s.send("getopctag"));
		assertTrue(s.send("getopctags").contains(IKernelServer.TEMP + "=65.5"));
		assertEquals("temp\npressao\nalarme", s.send("listopctags"));
		assertEquals("... Argument is not a valid DB tag", s.send("getdbtag temp"));
		assertEquals("... Command GETDBTAG needs an argument", s.send("getdbtag"));
		// getdbtags answers name=value for each DB tag.
		assertEquals("ugh1.sys=" + s.send("getdbtag ugh1.sys"), s.send("getdbtags"));
		assertEquals("ugh1.sys", s.send("listdbtags"));
		assertEquals("nivel\nbomba\nugh1.sys\ntemp\npressao\nalarme\nclock", s.send("listalltags"));
		assertEquals("65.5", s.send("gettagvalue temp"));
		assertEquals("... Argument is not a valid tag", s.send("gettagvalue nada"));
		assertEquals("... Command GETTAGVALUE needs an argument", s.send("gettagvalue"));
		assertEquals("192", s.send("gettagquality " + IKernelServer.TEMP));
		assertEquals("... Argument is not a valid tag", s.send("gettagquality temp"));
		assertEquals("... Command GETTAGQUALITY needs an argument", s.send("gettagquality"));
		assertTrue(s.send("gettagtime temp").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("... Argument is not a valid tag", s.send("gettagtime nada"));
		assertEquals("... Command GETTAGTIME needs an argument", s.send("gettagtime"));
		// a line of getalltags goes back with settag: its value and quality are set
		String bomba = s.send("getalltags").split("\n")[1];
		assertTrue(bomba.startsWith("bomba;0;3;"), bomba);
		// The value 0 becomes 7 and the quality 3 becomes 2, and the time is kept.
		assertEquals("OK", s.send("settag " + bomba.replace("bomba;0;3;", "bomba;7;2;")));
		assertEquals("7", s.send("gettagvalue bomba"));
		assertTrue(s.send("getalltags").contains("\nbomba;7;2;"));
		assertEquals("... Argument is not a valid tag", s.send("settag nada;1"));
		assertEquals("... Command settag needs an argument", s.send("settag"));
	}
}
