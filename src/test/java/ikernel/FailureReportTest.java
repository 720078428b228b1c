/*
 * Checks that a failure code printed by the rules gets one new row in anomalias_ugh01 and, with
 * sendmail set to 1, is mailed to each address of its group. Each test starts a fresh GreenMail
 * SMTP server on a free port. Row counts are taken before the server starts and compared
 * afterwards, because the database keeps rows from earlier runs.
 */
package ikernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;

// Jobs 4 and 10: a failure code printed by the rules is mailed to its group and written once
class FailureReportTest {

	static final String ROWS = "SELECT COUNT(*) FROM anomalias_ugh01 WHERE codigo = 'F101'";

	@TempDir
	Path tmp;
	GreenMail smtp;

	@BeforeEach
	void startSmtp() {
		// dynamicPort lets each test's SMTP server take a free port, which server() then writes
		// into emailsSettings.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
	}

	@AfterEach
	void stopSmtp() {
		smtp.stop();
	}

	IKernelServer server(String sendmail) throws Exception {
		// The options are only held in memory until start saves config.ini, so callers can add
		// more set calls first.
		return new IKernelServer(tmp).set("General", "sendmail", sendmail)
				.set("emailsSettings", "port", "" + smtp.getSmtp().getPort());
	}

	@Test
	void newFailureIsMailedToEachAddressOfItsGroupAndWrittenOnce() throws Exception {
		long rows = IKernelServer.count(ROWS);
		try (IKernelServer s = server("1").start()) {
			s.send("settag bomba;1");
			IKernelServer.cycles(2);
			assertEquals("Falha na bomba 1", s.send("gui11"));
			assertEquals(rows + 1, IKernelServer.count(ROWS));
			Message[] sent = smtp.getReceivedMessages();
			// Two messages for one failure: the group has two addresses, and GreenMail keeps one
			// received message per recipient.
			assertEquals(2, sent.length);
			assertEquals("[operador@localhost, engenheiro@localhost]", Arrays.toString(sent[0].getAllRecipients()));
			// The subject is the description, the fifth of the seven values that Mailer receives.
			assertEquals("Bomba 1 parada", sent[0].getSubject());
			String text = sent[0].getContent().toString();
			// The body has one "name: value" line per value, ended by \r\n, in Mailer's NAMES
			// order.
			assertTrue(text.contains("system: SYS\r\nequipment: Bomba 1\r\nmode: Bomba parada\r\nseverity: 3\r\n"), text);
			assertTrue(text.contains("decision: Parar a bomba 1 e verificar a alimentacao"), text);
			// the same output in the next cycles is not reported again
			IKernelServer.cycles(2);
			assertEquals(2, smtp.getReceivedMessages().length);
			assertEquals(rows + 1, IKernelServer.count(ROWS));
		}
	}

	@Test
	void eachCodeRouterReportsItsOwnCodesAndAnUnknownCodeIsNotWritten() throws Exception {
		String rows102 = ROWS.replace("F101", "F102");
		long rows = IKernelServer.count(ROWS), f102 = IKernelServer.count(rows102);
		// Adds a second code router get12 and group router grp12 in these sections, so that rule c
		// can print to them.
		IKernelServer s = server("1").set("PrintRouters", "get12", "x").set("StringWriters", "get12", "x")
				.set("StringWriters", "grp12", "x").set("rq1", "get12", "x").set("rq1", "grp12", "x");
		// Rule b prints the code F999, and rule c prints F102 to the second routers; all three
		// rules name grupo1.
		Files.writeString(s.dir.resolve("regras.clp"), "(defrule a (Tag (label bomba) (value 1)) => (printout get11 \"F101#\") (printout grp11 \"grupo1#\"))\n"
				+ "(defrule b (Tag (label bomba) (value 2)) => (printout get11 \"F999#\") (printout grp11 \"grupo1#\"))\n"
				+ "(defrule c (Tag (label nivel) (value 9)) => (printout get12 \"F102#\") (printout grp12 \"grupo1#\"))\n");
		// The start call sits inside try, so the server is closed even if starting it fails.
		try (s) {
			s.start();
			s.send("settag bomba;1");
			IKernelServer.cycles(2);
			s.send("settag bomba;2");
			s.send("settag nivel;9");
			// bomba = 2 prints F999 and nivel = 9 prints F102 in the same cycles. F101 still has
			// exactly one new row, F102 gets one, and no F999 mail is expected.
			IKernelServer.cycles(2);
			assertEquals(rows + 1, IKernelServer.count(ROWS));
			assertEquals(f102 + 1, IKernelServer.count(rows102));
			// F101 and F102, each to the two addresses of grupo1
			assertEquals(4, smtp.getReceivedMessages().length);
		}
	}

	@Test
	void withoutSendmailTheFailureIsOnlyWritten() throws Exception {
		long rows = IKernelServer.count(ROWS);
		try (IKernelServer s = server("0").start()) {
			s.send("settag bomba;1");
			IKernelServer.cycles(2);
			assertEquals(rows + 1, IKernelServer.count(ROWS));
			// With sendmail 0 the row is written, but GreenMail receives nothing.
			assertEquals(0, smtp.getReceivedMessages().length);
		}
	}
}
