/*
 * Runs PunchingActor and PunchingReActor against a local RendezvousServer and judges the outcome
 * only from their log output. captureLog attaches an appender that copies each root-logger message
 * into a StringWriter, and releaseLog detaches it, so lines() sees only the current test's
 * messages. The first test runs the actor on a daemon thread and the reactor on the test thread.
 * The second covers missing arguments, a closed port, and a reactor that finds no waiting actor.
 */
package elvevia.holepunching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elvevia.holepunching.actor.PunchingActor;
import elvevia.holepunching.reactor.PunchingReActor;
import elvevia.holepunching.rendezvousserver.ConnectionException;
import elvevia.holepunching.rendezvousserver.RendezvousServerTest;

public class PunchingTest {

	private StringWriter log;
	private WriterAppender appender;

	@BeforeEach
	public void captureLog() {
		log = new StringWriter();
		// The "%m%n" layout writes each bare message on its own line, so lines() can compare whole
		// lines with equals.
		appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
	}

	@AfterEach
	public void releaseLog() {
		// Without this, appenders would pile up on the shared root logger, and later tests would
		// count earlier messages.
		Logger.getRootLogger().removeAppender(appender);
	}

	private List<String> lines(String message) {
		// Counts the lines equal to message. For example, a size of 2 for "punching success: true"
		// means that exact line was logged twice.
		return log.toString().lines().filter(message::equals).collect(Collectors.toList());
	}

	@Test
	public void actorAndReactorPunchAndExchangeHallo() throws Exception {
		String port = String.valueOf(RendezvousServerTest.startServer(null));
		Thread actor = new Thread(() -> {
			try {
				PunchingActor.main(new String[] { "127.0.0.1", port });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon thread, an actor that never finishes cannot keep the JVM alive after the
		// tests.
		actor.setDaemon(true);
		actor.start();
		// Gives the actor time to reach the server before the reactor connects to a waiting
		// client.
		Thread.sleep(500);
		PunchingReActor.main(new String[] { "127.0.0.1", port });

		assertEquals(2, lines("punching success: true").size());
		assertEquals(1, lines("hallo").size());
	}

	@Test
	public void startsThatCannotReachAnActorFail() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> PunchingActor.main(new String[0]));
		assertThrows(IllegalArgumentException.class, () -> PunchingReActor.main(new String[0]));

		String closed;
		// Binding port 0 and closing the socket leaves a port number with no listener, so both
		// mains fail to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = String.valueOf(free.getLocalPort());
		}
		assertThrows(ConnectionException.class, () -> PunchingActor.main(new String[] { "127.0.0.1", closed }));
		assertThrows(ConnectionException.class, () -> PunchingReActor.main(new String[] { "127.0.0.1", closed }));

		String port = String.valueOf(RendezvousServerTest.startServer(null));
		// No actor waits on this server, so the reactor gets no info; it logs the failure and
		// returns without throwing.
		PunchingReActor.main(new String[] { "127.0.0.1", port });
		assertEquals(1, lines("could not receive rendezvous-info ...").size());
		assertTrue(log.toString().lines().noneMatch(line -> line.startsWith("punching success")));
	}
}
