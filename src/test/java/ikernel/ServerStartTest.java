package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 1, 2 and 17: start, the inference cycle, and the answers to help and to what is not a command
class ServerStartTest {

	@TempDir
	Path tmp;

	@Test
	void startsAndAnswersOnItsPort() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).start()) {
			assertTrue(s.output().contains("The SIMPO Server Version 1.0 is Running"), s.output());
			assertEquals("1.0", s.send("version"));
		}
	}

	@Test
	void unreachableOpcServerIsAdvisedAndCommandsAreStillAnswered() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).set("General", "opclibrary", "0").start()) {
			assertTrue(s.output().contains("can't connect to the OPC Server"), s.output());
			assertEquals("1.0", s.send("version"));
			IKernelServer.cycles(1);
			assertEquals("0", s.send("gettagquality " + IKernelServer.TEMP));
		}
	}

	@Test
	void cycleReadsDatabaseAndEventsAndGatesRuleBasesByTheirStarter() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).start()) {
			IKernelServer.cycles(5);
			// values.ini sets nivel to 5 one second after the start; maquina1 then starts maquina2
			assertEquals("5", s.send("gettagvalue nivel"));
			assertEquals("Maquina 2 em operacao, nivel 5", s.send("gui gui12"));
			s.send("setrelclock 2026-01-01_10:07:00");
			IKernelServer.cycles(2);
			// the example row of 10:05 is the last one at the relative clock
			assertEquals("61.5", s.send("getdbtag ugh1.sys"));
			s.send("settag nivel;4");
			IKernelServer.cycles(2);
			assertEquals("", s.send("gui gui12"));
			// the database drops the server's connections: the error is logged and the server goes on
			List<Long> ids = new ArrayList<Long>();
			try (Connection c = IKernelServer.db()) {
				ResultSet rs = c.createStatement().executeQuery("SELECT id FROM information_schema.processlist WHERE user = 'ikernel' AND id <> CONNECTION_ID()");
				while (rs.next()) ids.add(rs.getLong(1));
				for (long id : ids) c.createStatement().execute("KILL " + id);
			}
			IKernelServer.cycles(2);
			assertEquals("1.0", s.send("version"));
		}
	}

	@Test
	void aRuleFileThatDoesNotLoadStartsNoCycle() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).set("fuzzy1", "filename", "falta.clp").start()) {
			IKernelServer.cycles(2);
			assertEquals(" ", s.send("restart"));
			assertFalse(s.output().contains("NullPointerException"), s.output());
		}
	}

	@Test
	void helpAndWhatIsNotACommand() throws Exception {
		try (IKernelServer s = new IKernelServer(tmp).start()) {
			assertTrue(s.send("help").startsWith("List of available commands:\n  getdbtag tag"));
			assertEquals("... Cannot understand foo", s.send("foo"));
			assertEquals("... No recognized command", s.send(""));
		}
	}
}
