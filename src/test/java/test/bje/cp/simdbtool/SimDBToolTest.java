/*
 * Drives the sim command group end to end on a real Felix framework: each test gets a new
 * temporary folder as framework storage, starts Activator on the system bundle's context, then
 * looks the service up by the filter group=sim and feeds it command lines, comparing what it
 * prints. Where order matters, listings are parsed by their "[day at time]" prefixes instead of
 * matched as whole text, and one test stops and restarts on the same folder to read stored events
 * back.
 */
package test.bje.cp.simdbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import com.prosyst.util.pcommands.PluggableCommands;

/**
 * Runs the commands through the service that Activator registers on a real Felix framework.
 */
public class SimDBToolTest {

	private static final String SERVICE = "com.prosyst.util.pcommands.PluggableCommands";
	/**
	 * Matches each listed event at a line start: a space, then "[D at H:M:S.ms]" with a one-digit
	 * day in group 1 and hour, minute, second and milliseconds in groups 2 to 5; MULTILINE lets ^
	 * match after every newline, so " [2 at 8:30:0.0]" gives 2, 8, 30, 0, 0.
	 */
	private static final Pattern EVENT = Pattern.compile("^ \\[(\\d) at (\\d+):(\\d+):(\\d+)\\.(\\d+)\\]", Pattern.MULTILINE);

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Felix framework;
	private Activator activator;

	@Before
	public void start() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath());
		framework = new Felix(config);
		framework.start();
		activator = new Activator();
		// Activator runs on the system bundle's context instead of being installed as a bundle, so
		// the @After method has to call its stop by hand.
		activator.start(framework.getBundleContext());
	}

	@After
	public void stop() throws Exception {
		if (activator != null) {
			activator.stop(framework.getBundleContext());
			activator = null;
		}
		framework.stop();
		// Waits with no timeout until the framework has fully stopped, so a following start on the
		// same storage does not overlap it.
		framework.waitForStop(0);
	}

	private String run(String line) throws Exception {
		BundleContext bc = framework.getBundleContext();
		// getServiceReferences gives null when nothing matches, so this throws if the group is not
		// registered; words must be separated by exactly one space.
		ServiceReference ref = bc.getServiceReferences(SERVICE, "(group=sim)")[0];
		String[] words = line.split(" ");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		((PluggableCommands)bc.getService(ref)).executeCommand(
			words[0], Arrays.copyOfRange(words, 1, words.length), new PrintStream(bytes, true));
		bc.ungetService(ref);
		return bytes.toString();
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences even at the end: " DP" in "a DP b DP" gives "a", " b", "" and so 2;
		// Pattern.quote keeps the part literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Asserts that each listed event is on its day and after the one before it in the week. */
	private static int assertDaysInTimeOrder(String listing) {
		Matcher m = EVENT.matcher(listing);
		int events = 0;
		long previous = -1;
		String day = "";
		while (m.find()) {
			String header = "day of week events " + m.group(1);
			// The nearest heading before the event must be its own day's, so an event listed under
			// another day fails.
			assertEquals(listing.lastIndexOf("day of week events", m.start()), listing.lastIndexOf(header, m.start()));
			// Uses the day number itself, not day minus one, which shifts all times of a day
			// alike, and times are only compared within a day: [2 at 8:30:0.0] gives 203400000.
			long weeklyTime = (((Long.parseLong(m.group(1)) * 24 + Long.parseLong(m.group(2))) * 60
				+ Long.parseLong(m.group(3))) * 60 + Long.parseLong(m.group(4))) * 1000 + Long.parseLong(m.group(5));
			// Order is only checked between neighbours of the same day; the first event of a new
			// day passes whatever came before, and equal times pass.
			assertTrue(listing, !day.equals(m.group(1)) || weeklyTime >= previous);
			day = m.group(1);
			previous = weeklyTime;
			events++;
		}
		return events;
	}

	@Test
	public void startRegistersTheSimGroupAndStopUnregistersIt() throws Exception {
		BundleContext bc = framework.getBundleContext();
		ServiceReference ref = bc.getServiceReferences(SERVICE, "(group=sim)")[0];
		assertEquals(SimDBTool.HELP, ref.getProperty("description"));
		activator.stop(bc);
		activator = null;
		assertNull(bc.getServiceReferences(SERVICE, null));
	}

	@Test
	public void listShowsAllDaysOneDayAndOneDataPoint() throws Exception {
		assertEquals("No events in db\n", run("list"));
		assertEquals("No events in db\n", run("list dp1"));
		run("add -time 2:08:30:00:0 1 true -type boolean");
		run("add -time 3:10:00:00:0 2 true -type boolean");
		run("add -time 2:07:15:00:0 2 false -type boolean");

		String all = run("list");
		assertEquals(all, run("ls"));
		assertEquals(2, count(all, "day of week events"));
		assertEquals(3, assertDaysInTimeOrder(all));
		String day2 = run("list 2");
		// Day 2 lists the 7:15 event first though it was added last; hours print without zero
		// padding and false is the single byte 0x00.
		assertTrue(day2, day2.startsWith("day of week events 2\n [2 at 7:15:0.0] DP2 {0x00}"));
		assertTrue(day2, day2.contains("\n [2 at 8:30:0.0] DP1 {0x01}"));
		String day2dp1 = run("list 2 dp1");
		assertEquals(1, count(day2dp1, " DP"));
		assertTrue(day2dp1, day2dp1.contains("[2 at 8:30:0.0] DP1"));
		String dp2 = run("list dp2");
		assertEquals(2, count(dp2, " DP2 "));
		assertEquals(0, count(dp2, " DP1 "));
		assertEquals("day of week events 6\n none\n", run("list 6"));
	}

	@Test
	public void addEncodesTheValueAndKeepsTheDayInTimeOrder() throws Exception {
		run("add -time 2:08:30:00:0 1 true -type boolean");
		run("add -time 2:07:15:00:0 2 1.5 -type float");
		run("add -time 2:09:00:00:0 3 hi -type string");
		run("add -time 2:08:30:00:0 4 7 -type long");
		String day2 = run("list 2");
		assertEquals(4, assertDaysInTimeOrder(day2));
		// 1.5 as a float is the four big-endian bytes of its IEEE 754 bits; the string is a
		// two-byte length of 2 then its characters' bytes; the long is eight big-endian bytes.
		assertTrue(day2, day2.contains(" [2 at 7:15:0.0] DP2 {0x3F, 0xC0, 0x00, 0x00}"));
		assertTrue(day2, day2.contains(" [2 at 9:0:0.0] DP3 {0x00, 0x02, 0x68, 0x69}"));
		assertTrue(day2, day2.contains(" [2 at 8:30:0.0] DP4 {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07}"));
		// an event at a stored time goes before the stored one
		assertTrue(day2, day2.indexOf(" DP4 ") < day2.indexOf(" DP1 "));
	}

	@Test
	public void weekReplacesTheStoreWithSevenOrderedDays() throws Exception {
		run("add -time 2:08:30:00:0 9 true -type boolean");
		run("week 3");
		String all = run("list");
		assertEquals(7, count(all, "day of week events"));
		// Three events on each of seven days, with the earlier DP9 event gone, shows week replaces
		// the store rather than adding to it.
		assertEquals(21, assertDaysInTimeOrder(all));
		assertEquals(0, count(all, " DP9 "));
	}

	@Test
	public void dayReplacesThatDayAlone() throws Exception {
		run("week 1");
		String day5 = run("list 5");
		run("day 4 2");
		assertEquals(2, assertDaysInTimeOrder(run("list 4")));
		assertEquals(day5, run("list 5"));
		assertEquals(8, assertDaysInTimeOrder(run("list")));
	}

	@Test
	public void eventsSurviveAFrameworkRestart() throws Exception {
		run("week 2");
		String before = run("list");
		// Calling the @After and @Before methods directly restarts on the same temporary folder,
		// which the rule deletes only after the test; the @After then stops the second framework.
		stop();
		start();
		assertEquals(before, run("list"));
	}

	@Test
	public void wrongInputPrintsItsMessageAndChangesNothing() throws Exception {
		assertEquals("Wrong arguments\n", run("week"));
		assertEquals("Wrong arguments\n", run("day 4"));
		assertEquals("Wrong arguments\n", run("add -time 2:08:30:00:0 1 true"));
		assertEquals("Wrong format\n", run("add -tim 2:08:30:00:0 1 true -type boolean"));
		assertEquals("Wrong format\n", run("add -time 2:08:30:00:0 1 true -typ boolean"));
		assertEquals("Wrong time format: 2:08 [D:HH:MM:SS:MIL]\n", run("add -time 2:08 1 true -type boolean"));
		assertEquals("Can not convert null DP value\n", run("add -time 2:08:30:00:0 1 x -type int"));
		// The number parsing error's message is printed as is, for the week count, the day and the
		// number after dp alike.
		assertEquals("For input string: \"x\"\n", run("week x"));
		assertEquals("For input string: \"x\"\n", run("list x"));
		assertEquals("For input string: \"x\"\n", run("list dpx"));
		assertEquals("No events in db\n", run("list"));
	}
}
