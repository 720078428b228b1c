/*
 * Shares one server across most tests. That server is started once with the tag bomba set to 1,
 * and two cycles run before any test. The tests check its answers to the status, rule output,
 * history, tag editing, configuration file and life cycle commands. Several answers depend on rows
 * already in the MariaDB database and on what the cycle wrote. Commands that save, replace or
 * reload the configuration, or stop the server, run on a second server in its own folder.
 */
package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nikhaldimann.inieditor.IniEditor;

// Jobs 8, 10 to 15: status, rule output and files, history, config editing, config files, life cycle
class CommandsTest {

	@TempDir
	static Path tmp;
	static IKernelServer s;

	@BeforeAll
	static void start() throws Exception {
		// Each server gets its own subfolder of the shared temporary folder;
		// configFilesAndLifeCycle uses "b".
		s = new IKernelServer(tmp.resolve("a")).start();
		s.send("settag bomba;1");
		// cycles(2) sleeps 2 * 300 + 500 = 1100 ms, so the rules have run on bomba = 1 before any
		// test asks for their output.
		IKernelServer.cycles(2);
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	@Test
	void status() throws Exception {
		// the Windows ping cannot run here
		assertEquals("localhostdisconnected", s.send("opcserverstatus"));
		assertEquals("127.0.0.1disconnected", s.send("dfistatus"));
		assertTrue(s.send("memory").matches("\\d+"));
		assertTrue(s.send("getclock").matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void ruleOutputAndRuleFiles() throws Exception {
		assertEquals("Temperatura 65.5", s.send("gui gui21"));
		assertEquals("... Command gui needs an argument", s.send("gui"));
		assertEquals("regras.clp\nregras2.clp", s.send("getrulefiles"));
		assertEquals("... Command getrulefiles needs just one argument", s.send("getrulefiles x"));
		assertEquals("fuzzy.clp", s.send("getfrulefiles"));
		// The file on disk has its carriage returns dropped and both sides are trimmed, because
		// send joins the answer's lines with \n and drops a trailing \r from each line.
		assertEquals(Files.readString(s.dir.resolve("fuzzy.clp")).replace("\r", "").trim(), s.send("getregras fuzzy.clp").trim());
		assertEquals("File not found", s.send("getregras nada.clp"));
		assertEquals("... Command getregras needs an argument", s.send("getregras"));
	}

	@Test
	void historyOfWhatTheCycleWrote() throws Exception {
		assertTrue(s.send("failures 01").startsWith("Bomba parada<BR>setpoint: 1<BR>"));
		assertEquals("yes", s.send("haveelements " + IKernelServer.TEMP));
		assertEquals("no", s.send("haveelements UGH1.SYS.G1*UGH1.SYS.ALARME.STATUS"));
		// The expected count comes from the same database query, so the check holds whatever rows
		// earlier runs left behind.
		assertEquals("" + IKernelServer.count("SELECT COUNT(*) FROM tags_sys01 WHERE tag = ?", IKernelServer.TEMP), s.send("numberofvalues " + IKernelServer.TEMP));
		String today = LocalDate.now().toString();
		// The rows between 00:00 and 23:59 today; the count being above zero shows that the
		// running cycle wrote TEMP today.
		long todays = IKernelServer.count("SELECT COUNT(*) FROM tags_sys01 WHERE tag = ? AND data BETWEEN ? AND ?", IKernelServer.TEMP, today + " 00:00", today + " 23:59");
		assertTrue(todays > 0);
		assertEquals("" + todays, s.send("numberofvalues " + IKernelServer.TEMP + " " + today + " 00:00 " + today + " 23:59"));
		// inicialfinal answers with four lines, the first being a fixed stored time of TEMP.
		String[] points = s.send("inicialfinal " + IKernelServer.TEMP).split("\n");
		assertEquals(4, points.length);
		assertEquals("2026-01-01 10:00:00", points[0]);
		// chartdatas takes its days as dd/MM/yyyy, but its answer pairs the value with today's
		// date in ISO form.
		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		assertTrue(s.send("chartdatas " + IKernelServer.TEMP + " " + day + " 00:00 " + day + " 23:59").contains("65.5," + today));
	}

	@Test
	void editingTheTagsOfAnOpcServer() throws Exception {
		// addtag takes server.group, the tag name, the item and a number; the option it stores is
		// named after the tag, with the id written as GROUP*ITEM.
		assertEquals("Tag Adicionada com Sucesso", s.send("addtag opc1.UGH1.SYS.G1 nova UGH1.SYS.NOVA.VALUE 0"));
		assertEquals("Tag já existente", s.send("addtag opc1.UGH1.SYS.G1 nova UGH1.SYS.NOVA.VALUE 0"));
		assertEquals("UGH1.SYS.G1*UGH1.SYS.NOVA.VALUE", config().get("opc1tags", "nova"));
		// This group name only ends with UGH1.SYS.G1, so the group rename below must leave it
		// alone, as the fundo check shows.
		s.send("addtag opc1.X.UGH1.SYS.G1 fundo UGH1.SYS.FUNDO.VALUE 0");
		assertEquals("Edição Concluída com Sucesso", s.send("edit Group opc1.UGH1.SYS.G1 x G2"));
		assertEquals("UGH1.SYS.G2*UGH1.SYS.TEMP.VALUE", config().get("opc1tags", "temp"));
		assertEquals("X.UGH1.SYS.G1*UGH1.SYS.FUNDO.VALUE", config().get("opc1tags", "fundo"));
		// The tag is named by server, its new group G2 and its name, because the rename moved nova
		// into G2.
		assertEquals("Item Deletado com Sucesso", s.send("delete Tag opc1.UGH1.SYS.G2.nova 1"));
		assertFalse(config().hasOption("opc1tags", "nova"));
		// Renaming G2 back to G1 leaves the groups of config.ini as they were before this test.
		assertEquals("Edição Concluída com Sucesso", s.send("edit Group opc1.UGH1.SYS.G2 x G1"));
		// In edit TAG, '@' takes the place of '.' in the old and new item, as the stored id shows.
		assertEquals("Edição Concluída com Sucesso", s.send("edit TAG opc1.UGH1.SYS.G1 UGH1@SYS@ALARME@STATUS UGH1@SYS@ALARME2@STATUS"));
		assertEquals("UGH1.SYS.G1*UGH1.SYS.ALARME2.STATUS", config().get("opc1tags", "alarme"));
		// too few arguments: the error is the answer, and the connection goes on
		assertTrue(s.send("edit Group").startsWith("... Command edit failed: java.util.NoSuchElementException"));
		// An answer to version after the failed command shows that the same connection is still
		// usable.
		assertEquals("1.0", s.send("version"));
	}

	/**
	 * Loads config.ini from disk on each call, so it shows what the server saved and not
	 * IKernelServer's own copy of the options.
	 */
	static IniEditor config() throws Exception {
		IniEditor ini = new IniEditor();
		ini.load(s.dir.resolve("config.ini").toString());
		return ini;
	}

	@Test
	void configFilesAndLifeCycle() throws Exception {
		try (IKernelServer l = new IKernelServer(tmp.resolve("b")).start()) {
			assertEquals("Arquivo de Configuração Salvo com Sucesso. ", l.send("saveconfig"));
			Path copy;
			try (var files = Files.list(l.dir)) {
				// saveconfig writes a copy whose name starts with config_; the try block closes
				// the listing stream.
				copy = files.filter(f -> f.getFileName().toString().startsWith("config_")).findFirst().get();
			}
			String configs = l.send("getconfigs");
			assertTrue(configs.contains("/config.ini\n") && configs.contains(copy.getFileName() + "\n"), configs);
			l.send("addtag opc1.UGH1.SYS.G1 nova UGH1.SYS.NOVA.VALUE 0");
			l.send("restart");
			// The tag added before restart is still listed after it, so addtag wrote config.ini
			// and restart read it again.
			assertEquals("temp\npressao\nalarme\nnova", l.send("listopctags"));
			// the copy goes back over config.ini, and the server restarts with it
			l.send("changeconfig " + copy);
			assertEquals("temp\npressao\nalarme", l.send("listopctags"));
			// Changing to config.ini itself keeps the file and the same tags.
			l.send("changeconfig " + l.dir.resolve("config.ini"));
			assertTrue(Files.exists(l.dir.resolve("config.ini")));
			assertEquals("temp\npressao\nalarme", l.send("listopctags"));
			l.send("deleteconfig " + copy);
			assertFalse(Files.exists(copy));
			// off stops the cycle, on starts it again
			l.send("off");
			String time = l.send("gettagtime ugh1.sys");
			IKernelServer.cycles(4);
			// With the cycle off, the tag time must stay the same over four cycles; after on it
			// must change.
			assertEquals(time, l.send("gettagtime ugh1.sys"));
			l.send("on");
			IKernelServer.cycles(4);
			assertNotEquals(time, l.send("gettagtime ugh1.sys"));
			assertEquals("Quiting the system", l.send("quit"));
			// quit ends only this connection, so the process is still running and connect can open
			// a new one for shutdown.
			l.connect();
			assertEquals("SIMPO is shuting down ...", l.send("shutdown"));
			// waitFor returns false if the process is still alive after 10 seconds, which fails
			// the test.
			assertTrue(l.process().waitFor(10, TimeUnit.SECONDS));
		}
	}
}
