/*
 * Integration tests that start a Server and an in-process Client named Knight on one port, then
 * launch Game as child processes. The tests drive those processes through piped stdin and check
 * their output files. Helpers poll with await until a condition holds, checking either a child's
 * output or Knight's enemy list. Unannotated tests share JUnit's default order, and shutdown
 * carries Integer.MAX_VALUE so it runs after them, because it destroys the server they all share.
 */
package net.pelrito.kingdom.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.pelrito.kingdom.Game;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {
	
	private static final int PORT = 7787;
	
	private static Server server;
	private static Client client;
	/**
	 * Collects every launched Player so stop() can kill any process a test left running.
	 */
	private static ArrayList<Player> players = new ArrayList<Player>();
	
	// A player's program, Game, run as its own process with its input piped
	private static class Player {
		Path out;
		Process process;
		PrintWriter in;
		
		Player(String username) throws IOException {
			out = Files.createTempFile(username, ".out");
			// Runs the current JVM on target/classes, so the main classes must be compiled first,
			// and merges stderr into the same output file.
			process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", "target/classes", "net.pelrito.kingdom.Game", "localhost", "" + PORT, username)
					.redirectErrorStream(true).redirectOutput(out.toFile()).start();
			in = new PrintWriter(process.getOutputStream(), true);
			players.add(this);
		}
		
		/**
		 * Rereads the whole file on each call and needs an exact full-line match.
		 */
		boolean printed(String line) {
			try {
				return Files.readAllLines(out).contains(line);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
	
	@BeforeAll
	static void start() throws IOException {
		server = new Server(PORT);
		Game.username = "Knight";
		client = new Client("localhost", PORT, Game.username);
	}
	
	@AfterAll
	static void stop() {
		for(Player p : players) {
			p.process.destroyForcibly();
		}
	}
	
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 15000 ms and fails the test with "timed out" once the
		// deadline passes.
		long deadline = System.currentTimeMillis() + 15000;
		while(!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}
	
	private static DataPackage enemy(String username) {
		for(DataPackage dp : client.getEnemies()) {
			if(dp.username.equals(username)) {
				return dp;
			}
		}
		return null;
	}
	
	@Test
	void join() throws Exception {
		Player archer = new Player("Archer");
		await(() -> archer.printed("Welcome to this server ..."));
		archer.in.println("quit");
		
		// The address given is the one dialled, and no server listens on ::1
		assertFalse(new Client("::1", PORT, "Nomad").connected);
	}
	
	@Test
	void takenUsernameIsRefusedWhateverItsCase() throws Exception {
		Player copy = new Player("kNIGHT");
		await(() -> copy.printed("A player with this username is already on the server."));
		// Gives a late welcome line time to appear before the test asserts its absence.
		Thread.sleep(500);
		assertFalse(copy.printed("Welcome to this server ..."));
		assertNull(enemy("kNIGHT"));
		copy.process.destroyForcibly();
	}
	
	@Test
	void moveReachesTheOthers() throws Exception {
		client.x = 3;
		client.y = 4;
		client.dir = 2;
		client.xOffset = 5;
		client.yOffset = 6;
		Player bard = new Player("Bard");
		await(() -> {
			// A blank line moves nothing but makes Game print the enemy list again, so each poll
			// sees fresh output.
			bard.in.println();
			return bard.printed("Knight 3 4 2 5 6");
		});
		
		bard.in.println("7 8 3 1 2");
		await(() -> {
			DataPackage dp = enemy("Bard");
			return dp != null && dp.x == 7 && dp.y == 8 && dp.dir == 3 && dp.xOffset == 1 && dp.yOffset == 2;
		});
		// The local client should not list itself among its enemies.
		assertNull(enemy("Knight"));
		bard.in.println("quit");
	}
	
	@Test
	void leaveDropsThePlayer() throws Exception {
		Player dancer = new Player("Dancer");
		await(() -> enemy("Dancer") != null);
		dancer.in.println("quit");
		await(() -> enemy("Dancer") == null);
		assertTrue(dancer.process.waitFor(5, TimeUnit.SECONDS));
	}
	
	@Test
	void aPlayerWhoDropsTakesNoOneWithIt() throws Exception {
		Player elf = new Player("Elf");
		await(() -> enemy("Elf") != null);
		Player fool = new Player("Fool");
		await(() -> enemy("Fool") != null);
		// Killing the process without quit simulates an abrupt disconnect.
		elf.process.destroyForcibly();
		await(() -> enemy("Elf") == null);
		
		// Fool moving afterwards shows its connection survived Elf's drop.
		fool.in.println("9 9 9 9 9");
		await(() -> enemy("Fool") != null && enemy("Fool").x == 9);
		fool.in.println("quit");
	}
	
	@Test
	@Order(Integer.MAX_VALUE)
	void shutdownTellsEveryPlayer() throws Exception {
		server.destroy();
		await(() -> !client.connected);
	}
}
