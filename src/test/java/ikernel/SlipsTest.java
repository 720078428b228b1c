/*
 * Drives the server through its text commands and checks three behaviours. An upload on the port
 * after the command port is kept only when the informed hash matches. An anomaly code reported
 * after another code still gets its row, and later cycles keep firing rules. History queries find
 * their table when a second OPC server is configured. Each test builds a server over a temporary
 * directory and closes it at the end.
 */
package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The four mended slips, each through the command or the cycle that uses it
class SlipsTest {

	// a prefix before UGH and the unit number
	static final String VAZAO = "UGH1.SYS.G1*CGH1UGH1.SYS.VAZAO.VALUE";

	@TempDir
	Path tmp;

	@Test
	void receivefileChecksTheHashCodeOfTheText() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).start()) {
			String text = "linha 1\r\nlinha 2\r\n";
			try (Socket up = new Socket("localhost", s.port + 1)) {
				up.getOutputStream().write(text.getBytes());
				// The command gives the file name, the line count 2 and the hash. The text has
				// 7+2+7+2 = 18 characters, and the reply echoes that count and String.hashCode of
				// the text.
				assertEquals("File up.txt received ... 18 characters - hash:" + text.hashCode(), s.send("receivefile up.txt 2 " + text.hashCode()));
			}
			assertEquals(text, Files.readString(s.dir.resolve("up.txt")));
			try (Socket up = new Socket("localhost", s.port + 1)) {
				up.getOutputStream().write(text.getBytes());
				// Here 18 is informed as the hash, so the reply shows the informed and calculated
				// values and the file must not be written.
				assertEquals("Problems in the reception of file bad.txt hash code does not match ... informed 18 calculated "
						+ text.hashCode() + " received 18 characters", s.send("receivefile bad.txt 2 18"));
			}
			assertFalse(Files.exists(s.dir.resolve("bad.txt")));
		}
	}

	@Test
	void codeReportedAfterAnotherKeepsItsGroupAndTheCyclesGoOn() throws Exception {
		IKernelServer s = new IKernelServer(tmp);
		// Written before start so the server loads these rules. Rules a and b both print to get11
		// and grp11, and c echoes bomba's value to gui11.
		Files.writeString(s.dir.resolve("regras.clp"), "(defrule a (Tag (label bomba) (value 1)) => (printout get11 \"F101#\") (printout grp11 \"grupo1#\"))\n"
				+ "(defrule b (Tag (label nivel) (value 9)) => (printout get11 \"F102#\") (printout grp11 \"grupo1#\"))\n"
				+ "(defrule c (Tag (label bomba) (value ?v)) => (printout gui11 ?v))\n");
		// The server is built outside the try so the rules file can go into its directory first,
		// and the try still closes it.
		try (s) {
			s.start();
			// after the event of values.ini
			IKernelServer.cycles(4);
			// The count is a baseline, so rows already in the table do not affect the check.
			long f101 = IKernelServer.count("SELECT COUNT(*) FROM anomalias_ugh01 WHERE codigo = 'F101'");
			s.send("settag nivel;9");
			IKernelServer.cycles(2);
			s.send("settag bomba;1");
			IKernelServer.cycles(2);
			// Rule b reports F102 first, and bomba=1 must then still add exactly one F101 row.
			assertEquals(f101 + 1, IKernelServer.count("SELECT COUNT(*) FROM anomalias_ugh01 WHERE codigo = 'F101'"));
			s.send("settag bomba;3");
			IKernelServer.cycles(2);
			assertEquals("3", s.send("gui11"));
		}
	}

	@Test
	void historyFindsItsTableWithTwoOpcServersAndRisingValues() throws Exception {
		// Clearing the tag leaves exactly three rows, with values 10, 20 and 30 one minute apart.
		IKernelServer.update("DELETE FROM tags_sys01 WHERE tag = ?", VAZAO);
		for (int k = 1; k <= 3; k++) {
			IKernelServer.update("INSERT INTO tags_sys01 (valor, tag, nome, data) VALUES (?, ?, 'vazao', ?)", 10 * k, VAZAO, "2026-02-01 10:0" + k + ":00");
		}
		try (IKernelServer s = new IKernelServer(tmp).set("opc1tags", "vazao", VAZAO).set("OPCServers", "opc2", "segundo servidor")
				.set("opc2", "host", "localhost").set("opc2", "domain", "localhost").set("opc2", "user", "ikernel")
				.set("opc2", "password", "ikernel").set("opc2", "progid", "IKernel.OPC.1").set("opc2", "tags", "opc2tags")
				.set("opc2tags", "nivel2", "UGH2.SYS.G1*UGH2.SYS.NIVEL.VALUE").start()) {
			assertEquals("3", s.send("numberofvalues " + VAZAO));
			// The reply holds the first and last times, then the first and last values as
			// decimals.
			assertEquals("2026-02-01 10:01:00\n2026-02-01 10:03:00\n10.0\n30.0", s.send("inicialfinal " + VAZAO));
		}
	}
}
