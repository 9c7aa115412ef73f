/*
 * Provides the "sim" console command group, which reads and writes simulated presence events
 * through an EventsDB. executeCommand maps each command name to list, week, day or addSingle, and
 * reports any exception from them as a message on the console stream. week and day build random
 * SimEvents on given weekdays, sort them and save them per day or for the whole week. addSingle
 * parses a time and a typed value, encodes the value with getDataPointRawValue, and finds where
 * the event belongs among that weekday's stored events before saving it at that index. The
 * EventsDB is opened in the constructor and released by close.
 */
package test.bje.cp.simdbtool;

import com.bje.cp.app.sim.EventsDB;
import com.bje.cp.app.sim.SimEvent;
import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;

public class SimDBTool implements PluggableCommands {

    public static final String GROUP_NAME = "sim";
    public static final String HELP = 
    	"This group enabled bje simulated presence commands";
    
    public static final String LIST_COMMAND = "list";
    public static final String WEEK_COMMAND = "week";
    public static final String DAY_COMMAND = "day";
    public static final String ADD_SINGLE_COMMAND = "add";
    
    /**
     * Owned by this tool: it is opened in the constructor and set to null in close, so commands
     * can only use it between those two calls.
     */
    private EventsDB eventsDB = null;
    /**
     * One generator shared by generateDate and generateSimEvent, so the random times and data
     * point ids come from a single sequence.
     */
    private Random generator = new Random();
    
    public SimDBTool(BundleContext bc) { 
    	eventsDB = new EventsDB(bc);
    }
    
    public void close() {
    	eventsDB.close();
    	eventsDB = null;
    }
    
    /**
     * "ls" is accepted as an alias for list, and unrecognised command names fall through and print
     * nothing. Only list also prints the stack trace; the other branches print just the exception
     * message.
     */
    public void executeCommand(
    		String command, String[] args, PrintStream out) {
        if (command.equals(LIST_COMMAND) || command.equals("ls")) {
            try {
                list(args, out);
            } catch (Exception e) {
            	out.println(e.getMessage());
                e.printStackTrace();
            }
        } else if (command.equals(WEEK_COMMAND)) {
            try {
            	week(args, out);
            } catch (Exception e) {
            	out.println(e.getMessage());
            }
        } else if (command.equals(DAY_COMMAND)) {
            try {
            	day(args, out);
            } catch (Exception e) {
            	out.println(e.getMessage());
            }
        } else if (command.equals(ADD_SINGLE_COMMAND)) {
            try {
            	addSingle(args, out);
            } catch (Exception e) {
            	out.println(e.getMessage());
            }
        }
    }

    /**
     * The array length must match the number of CommandInfo entries filled in below; adding a
     * fifth entry without raising it throws ArrayIndexOutOfBoundsException.
     */
    public CommandInfo[] getCommandsInfo() {
        // There are 4 commands
        CommandInfo[] commands = new CommandInfo[4];

        int i = 0;
        // The first command contains optional parameter
        commands[i++] = new CommandInfo(
            new String[] {LIST_COMMAND},
            "List logged events",
            new String[] {
                "dayOfWeek", "day of the week (optional)",
                "dp<DPid>", "DP id (optional)"
            }
        );
        commands[i++] = new CommandInfo(
            new String[] {WEEK_COMMAND},
            "Generate random events for the whole week",
            new String[] {
                "maxperday", "max events per day"
            }
        );
        commands[i++] = new CommandInfo(
            new String[] {DAY_COMMAND},
            "Generate random event for the day",
            new String[] {
            	"dayofweek", "day of the week (1-Sunday, 2-Monday, ..., 7-Saturday)",
                "maxperday", "max events per day"
            }
        );
        commands[i++] = new CommandInfo(
            new String[] {ADD_SINGLE_COMMAND},
            "Add a signle event",
            new String[] {
            	"-time", "difine time",
            	"time", "day of the week and exact time (in format D:HH:MM:SS:MIL) or 'current'",
        		"dpid", "data point id",
        		"value", "data point value",
            	"-type", "define property type",
            	"type", "Type of the property (boolean)"
            }
        );

        return commands;
    }

    public String getGroupHelpMessage() {
        return HELP;
    }

    public String getGroupName() {
        return GROUP_NAME;
    }
    
    /**
     * Three forms are accepted: no arguments dumps every stored day; "dp<id>" dumps every day
     * filtered to that data point; a number selects one weekday, with an optional second "dp<id>"
     * filter. For example "list 2 dp3" loads day 2 and prints only the events of DP 3.
     */
    private void list(String[] args, PrintStream out) throws Exception {
    	if (args.length == 0) {
        	Hashtable events = eventsDB.loadEvents();
        	if (events != null) {
        		Enumeration e = events.keys();
        		while (e.hasMoreElements()) {
        			Integer dayOfWeekInt = (Integer)e.nextElement();
        			List dayOfWeekEvents = (List)events.get(dayOfWeekInt);
        			dumpDayOfWeekEvents(dayOfWeekInt.intValue(), dayOfWeekEvents, out);
        		}
        	} else {
        		out.println("No events in db");
        	}
    	} else {
    		String arg1 = args[0];
    		if (arg1.startsWith("dp")) {
    			// substring(2) strips the two-character prefix, so "dp12" gives 12. A non-numeric
    			// remainder throws NumberFormatException, which executeCommand prints.
    			int dpId = Integer.parseInt(arg1.substring(2, arg1.length()));
    	    	Hashtable events = eventsDB.loadEvents();
    	    	if (events != null) {
    	    		Enumeration e = events.keys();
    	    		while (e.hasMoreElements()) {
    	    			Integer dayOfWeekInt = (Integer)e.nextElement();
    	    			List dayOfWeekEvents = (List)events.get(dayOfWeekInt);
    	    			dumpDayOfWeekEvents(dayOfWeekInt.intValue(), dpId, dayOfWeekEvents, out);
    	    		}
    	    	} else {
    	    		out.println("No events in db");
    	    	}
    		} else {
    	    	int dayOfWeek = Integer.parseInt(args[0]);
    	    	List dayOfWeekEvents = eventsDB.loadDayOfWeekEvents(dayOfWeek);
    			if (args.length == 2) {
    				String arg2 = args[1];
    				// The first two characters are dropped whatever they are, so the "dp" prefix
    				// is taken for granted in the second argument.
    				int dpId = Integer.parseInt(arg2.substring(2, arg2.length()));
    				dumpDayOfWeekEvents(dayOfWeek, dpId, dayOfWeekEvents, out);
    			} else {
        			dumpDayOfWeekEvents(dayOfWeek, dayOfWeekEvents, out);
    			}
    		}
    	}
    }        
    
    /**
     * Builds all seven days, from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), keyed by Integer,
     * and stores the whole table in one saveEvents call. Each day gets exactly maxPerDay events,
     * because the generator loops that many times.
     */
    private void week(String[] args, PrintStream out) throws Exception {
        if (args.length < 1) {
        	throw new Exception("Wrong arguments");
        }
        int maxPerDay = Integer.parseInt(args[0]);
        Hashtable events = new Hashtable();
        List dayOfWeekEvents = null;
    	for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
    		dayOfWeekEvents = generateEventsDayOfWeek(dayOfWeek, maxPerDay);
    		events.put(new Integer(dayOfWeek), dayOfWeekEvents);
    	}
    	eventsDB.saveEvents(events);
    }
    
    /**
     * Generates a sorted list for one weekday and hands it to saveDayOfWeekEvents. The dayOfWeek
     * value is passed on unchecked.
     */
    private void day(String[] args, PrintStream out) throws Exception {
        if (args.length < 2) {
        	throw new Exception("Wrong arguments");
        }
        int dayOfWeek = Integer.parseInt(args[0]);
        int maxPerDay = Integer.parseInt(args[1]);
        List dayOfWeekEvents = generateEventsDayOfWeek(dayOfWeek, maxPerDay);
        eventsDB.saveDayOfWeekEvents(dayOfWeek, dayOfWeekEvents);
    }

    /**
     * Expects exactly this layout: -time <time> <dpid> <value> -type <type>. For example, "add
     * -time 2:08:30:00:0 3 true -type boolean" logs DP 3 as true on day 2 at 08:30:00.000.
     */
    private void addSingle(String[] args, PrintStream out) throws Exception {
        if (args.length < 6) {
        	throw new Exception("Wrong arguments");
        }
        if (!args[0].equals("-time")) {
        	out.println("Wrong format");
        	return;
        }
        String time = args[1];
        Date date = null;
        // The literal "current" takes the present moment instead of parsing fields.
        if (time.equals("current")){
        	date = new Date(System.currentTimeMillis());
        } else {
	        StringTokenizer st = new StringTokenizer(time, ":");
	        // Needs exactly five colon-separated fields; "2:08:30:00" has four and is rejected
	        // with a message rather than an exception.
	        if (st.countTokens() != 5) {
	        	out.println("Wrong time format: " + time + " [D:HH:MM:SS:MIL]");
	        	return;
	        }
	        int dayweek = Integer.parseInt(st.nextToken());
	        int hours = Integer.parseInt(st.nextToken());
	        int minutes = Integer.parseInt(st.nextToken());
	        int seconds = Integer.parseInt(st.nextToken());
	        int mils = Integer.parseInt(st.nextToken());

	        // The calendar starts at the present moment, so setting DAY_OF_WEEK picks that weekday
	        // within the current week. The default calendar is lenient, so out-of-range fields
	        // roll over; an hour of 25 lands at 01 on the following day.
	        Calendar cal = Calendar.getInstance();
	        
	        cal.set(Calendar.DAY_OF_WEEK, dayweek);
	        cal.set(Calendar.HOUR_OF_DAY, hours);
	        cal.set(Calendar.MINUTE, minutes);
	        cal.set(Calendar.SECOND, seconds);
	        cal.set(Calendar.MILLISECOND, mils);
	
	        date = cal.getTime();
        }
        
        int dpid = Integer.parseInt(args[2]);
        
        String valueStr = args[3];
        
        if (!args[4].equals("-type")) {
        	out.println("Wrong format");
        	return;
        }

        String valueType = args[5];
        
        // An unsupported type makes createDPValue return null. getDataPointRawValue then throws,
        // and executeCommand prints that message.
        Object valueObject = createDPValue(valueStr, valueType);
        byte[] value = getDataPointRawValue(valueObject);
        
        SimEvent event = new SimEvent(dpid, value, date.getTime(), false);
        
        // The index is computed from the stored list of the event's own weekday before saving, so
        // the new event is placed by its weekly time among the existing ones.
        int eventIndex = getEventIndex(event);
        System.out.println("add event at index " + eventIndex 
        		+ " " + event + " logged at " + date);
        eventsDB.saveEvent(event, eventIndex);
    }

    /**
     * Produces exactly maxPerDay events. Zero gives an empty list, and a negative count makes the
     * ArrayList constructor throw IllegalArgumentException.
     */
    private List generateEventsDayOfWeek(int dayOfWeek, int maxPerDay) {
    	ArrayList dayOfWeekEvents = new ArrayList(maxPerDay);
    	for (int i = 0; i < maxPerDay; i++) {
    		Date date = generateDate(dayOfWeek);
    		SimEvent event = generateSimEvent(date);
    		System.out.println(event + " logged at " + date);
    		dayOfWeekEvents.add(event);
    	}
    	// sort list
    	ArrayList sortedDayOfWeekEvents = new ArrayList(dayOfWeekEvents);
    	// Orders the events by SimEvent's natural ordering before they are returned for saving.
    	Collections.sort(sortedDayOfWeekEvents);
    	return sortedDayOfWeekEvents;
    }
    
    /**
     * Prints a header, then " none" for a null or empty list. Otherwise it prints each event with
     * its timestamp, and a null entry prints as "null".
     */
    private void dumpDayOfWeekEvents(int dayOfWeek, List dayOfWeekEvents, 
    		PrintStream out) throws Exception {
    	out.println("day of week events " + dayOfWeek);
    	if (dayOfWeekEvents == null || dayOfWeekEvents.size() == 0) {
    		out.println(" none");
    		return;
    	}
    	SimEvent event = null;
		for (int i = 0; i < dayOfWeekEvents.size(); i++) {
			event = (SimEvent)dayOfWeekEvents.get(i);
			if (event != null) {
				out.println(" " + simEventToString(event) + " logged at " + 
						new Date(event.getTimestamp()));
			} else {
				out.println("null");
			}
		}
    }
    
    /**
     * Same as the unfiltered dump, except that only events whose DP id equals dpId are printed.
     * Null entries are still printed, since they are checked before the filter.
     */
    private void dumpDayOfWeekEvents(int dayOfWeek, int dpId, List dayOfWeekEvents, 
    		PrintStream out) throws Exception {
    	out.println("day of week events " + dayOfWeek);
    	if (dayOfWeekEvents == null || dayOfWeekEvents.size() == 0) {
    		out.println(" none");
    		return;
    	}
    	SimEvent event = null;
		for (int i = 0; i < dayOfWeekEvents.size(); i++) {
			event = (SimEvent)dayOfWeekEvents.get(i);
			if (event != null) {
				if (event.getDpId() == dpId) {
					out.println(" " + simEventToString(event) + " logged at " + 
							new Date(event.getTimestamp()));
				}
			} else {
				out.println("null");
			}
		}
    }
    
    /**
     * Gives text such as "[2 at 8:5:0.7] DP3 {0x01}". The date fields are appended without zero
     * padding.
     */
    private String simEventToString(SimEvent event) {
    	// date fields: 0 day of week, 1 hours, 2 minutes, 3 seconds, 4 milliseconds
    	StringBuffer _toString = new StringBuffer().append("[")
			.append(event.getDateField(0)).append(" at ")
			.append(event.getDateField(1)).append(":")
			.append(event.getDateField(2)).append(":")
			.append(event.getDateField(3)).append(".")
			.append(event.getDateField(4)).append("]")
    		.append(" DP").append(event.getDpId()).append(" {");
        byte[] value = event.getValue();
        for (int i = 0; i < value.length; i++) {
			// Masking with 0xff turns a negative byte into 0..255, so -1 gives "ff" rather than
			// "ffffffff". A single digit is padded below, so 10 becomes "0A".
			String bs = Integer.toHexString(value[i] & 0xff);
			bs = bs.toUpperCase();
			if (bs.length() == 1) {
				bs = "0" + bs;
			}
        	_toString.append("0x").append(bs); 
        	if (i < value.length - 1) {
        		_toString.append(", ");
        	}
        }
        _toString.append("}");
        return _toString.toString();
    }
    
    /**
     * Picks a random time of day on the given weekday of the current week. It then moves the date
     * back by zero or one week.
     */
    private Date generateDate(int dayweek) {
    	Calendar cal = Calendar.getInstance();
        int hours = generator.nextInt(24);
        int minutes = generator.nextInt(60);
        int seconds = generator.nextInt(60);
        int mils = generator.nextInt(1000);
        // nextInt(2) yields 0 or 1, so an event falls either in this week or in the week before.
        int week = generator.nextInt(2);

        cal.set(Calendar.DAY_OF_WEEK, dayweek);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, mils);
        cal.add(Calendar.WEEK_OF_YEAR, -week);
        
        return cal.getTime();
    }

    private SimEvent generateSimEvent(Date date) {
    	long timeStamp = date.getTime();
    	// nextInt(3) gives 0..2, so generated data point ids run from 1 to 3.
    	int dpId = generator.nextInt(3) + 1;
    	byte[] value;
		try {
			// Every generated value is boolean true, encoded as one byte. If encoding throws, an
			// empty array is used instead.
			value = getDataPointRawValue(new Boolean(true));
		} catch (Exception e) {
			value = new byte[0];
		}
		return new SimEvent(dpId, value, timeStamp, false);
    }

    /**
     * Scans the stored list of the event's weekday and counts the entries whose weekly time is
     * strictly smaller, stopping at the first that is equal or larger. With stored times 10, 20,
     * 30 and a new time of 20, the result is 1, so the new event goes before the existing equal
     * one. A missing list gives 0. The result is an ordered insertion point only if the stored
     * list is ascending.
     */
    private int getEventIndex(SimEvent event) {
    	List dayOfWeekEvents = eventsDB.loadDayOfWeekEvents(event.getDateField(0));
    	if (dayOfWeekEvents == null) {
    		return 0;
    	}
    	long eventWeeklyTime = event.getWeeklyTime();
    	int index = 0;
    	Iterator iter = dayOfWeekEvents.iterator();
    	SimEvent prevEvent = null;
    	while (iter.hasNext()) {
    		prevEvent = (SimEvent)iter.next();
    		if (prevEvent.getWeeklyTime() >= eventWeeklyTime) {
    			break;
    		}
    		index++;
    	}
    	return index;
    }
    
    /**
     * For "boolean", any text other than exactly "true", including "TRUE", becomes FALSE. For
     * "float" and "long", text that does not parse throws NumberFormatException.
     */
    private Object createDPValue(String valueStr, String type) {
    	if (type.equals("boolean")) {
    		return valueStr.equals("true") ? Boolean.TRUE : Boolean.FALSE;
    	} else if (type.equals("float")) {
    		return new Float(Float.parseFloat(valueStr));
    	} else if (type.equals("long")) {
    		return new Long(Long.parseLong(valueStr));
    	} else if (type.equals("string")) {
    		return valueStr;
    	} else {
    		System.out.println("Not supported DPT type: " + type);
    		return null;
    	}
	}

	/**
	 * Encodes the value with DataOutputStream: a boolean as 1 byte, a float as 4 big-endian bytes,
	 * a long as 8 big-endian bytes, and a String as modified UTF-8 with a 2-byte length prefix.
	 */
	public static byte[] getDataPointRawValue(Object value) throws Exception {
		// A null value is rejected here, so callers get an exception instead of an empty encoding.
		if (value == null) {
			throw new Exception("Can not convert null DP value");
		}
		// Get the raw data
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		
		if (value instanceof Boolean) {
			boolean _value = ((Boolean) value).booleanValue();
			out.writeBoolean(_value);
		} else if (value instanceof Float) {
			float _value = ((Float) value).floatValue();
			out.writeFloat(_value);
		} else if (value instanceof Long) {
			long _value = ((Long) value).longValue();
			out.writeLong(_value);
		} else if (value instanceof String) {
			String _value = (String) value;
			out.writeUTF(_value);
		} else {
			throw new Exception("Not supported DPT type: " + value.getClass().getName());
		}
		// DataOutputStream writes straight through to the byte array stream without buffering, so
		// every written byte is already in the result without a flush.
		return bout.toByteArray();
	}
}
