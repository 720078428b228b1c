/*
 * Runs one server for all its tests and checks three things. OPC readings are stored in tags_sys01
 * only when they move past the deadband, a value set on a tag is written to the OPC server at the
 * end of the cycle, and the group commands answer with opc1's groups. Rows with the test values
 * 4321 and 4322 are deleted before the start, so the counts begin at zero.
 */
package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 3 and 5, and the OPC groups: readings recorded in the database, tags written back to the server
class OpcTest {

	@TempDir
	static Path tmp;
	static IKernelServer s;

	@BeforeAll
	static void start() throws Exception {
		IKernelServer.update("DELETE FROM tags_sys01 WHERE valor IN (4321, 4322)");
		s = new IKernelServer(tmp).start();
		IKernelServer.cycles(1);
		s.send("debugmode 1");
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	@Test
	void readingThatMovedPastTheDeadbandIsInserted() throws Exception {
		s.send("settag temp;4321");
		IKernelServer.cycles(2);
		// Both the tag id and the name temp must match, so the counted row is the reading of temp.
		assertEquals(1, IKernelServer.count("SELECT COUNT(*) FROM tags_sys01 WHERE tag = ? AND nome = 'temp' AND valor = 4321", IKernelServer.TEMP));
		// 1 in 4321 is under percentdeadband = 1
		s.send("settag temp;4322");
		IKernelServer.cycles(2);
		assertEquals(0, IKernelServer.count("SELECT COUNT(*) FROM tags_sys01 WHERE valor = 4322"));
	}

	@Test
	void valueSetIsWrittenToTheOpcServerAtTheEndOfTheCycle() throws Exception {
		s.send("settag pressao;33.3");
		IKernelServer.cycles(2);
		// The value set must appear as the item's entry in IKernel.OPC.1.properties in the server
		// folder.
		assertTrue(Files.readString(s.dir.resolve("IKernel.OPC.1.properties")).contains("UGH1.SYS.PRESSAO.VALUE=33.3"));
	}

	@Test
	void groupsOfTheOpcServers() throws Exception {
		assertEquals("UGH1.SYS.G1", s.send("listofgroups"));
		// The answer lists the ids of the group's tags, one per line.
		assertEquals(IKernelServer.TEMP + "\nUGH1.SYS.G1*UGH1.SYS.PRESSAO.VALUE\nUGH1.SYS.G1*UGH1.SYS.ALARME.STATUS", s.send("getgroupvalue opc1.UGH1.SYS.G1"));
		assertEquals("... Argument is not a valid Group", s.send("getgroupvalue opc1.UGH1.SYS.G9"));
		assertEquals("... Command GETGROUPVALUE needs an argument", s.send("getgroupvalue"));
	}
}
