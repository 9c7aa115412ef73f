package com.bje.cp.app.sim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The simulated presence events, as a Hashtable of Integer day of week (1-7) to the List of that
 * day's SimEvents. They are held in memory and written whole to one file in the bundle's data
 * area on every save.
 */
public class EventsDB {

	private File file;
	private Hashtable events = new Hashtable();

	public EventsDB(BundleContext bc) {
		file = bc.getDataFile("events.db");
		if (file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					// The file holds the whole table as saveEvents wrote it. An unreadable or
					// damaged file makes construction fail instead of starting with an empty
					// store.
					events = (Hashtable)in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Can not read " + file + ": " + e);
			}
		}
	}

	/**
	 * Returns every stored day, or null when nothing is stored.
	 */
	public Hashtable loadEvents() {
		// An empty store gives null, not an empty table, so callers must check for null.
		return events.isEmpty() ? null : events;
	}

	/**
	 * Returns the day's events, or null when the day is not stored.
	 */
	public List loadDayOfWeekEvents(int dayOfWeek) {
		return (List)events.get(new Integer(dayOfWeek));
	}

	/**
	 * Replaces everything stored.
	 */
	public void saveEvents(Hashtable newEvents) throws IOException {
		// The file is written before the events field is replaced, so a write that throws leaves
		// the in-memory table as it was.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(newEvents);
		} finally {
			out.close();
		}
		events = newEvents;
	}

	/**
	 * Replaces the day's events and keeps the other days.
	 */
	public void saveDayOfWeekEvents(int dayOfWeek, List dayOfWeekEvents) throws IOException {
		// This is a copy, so the stored table changes only through saveEvents, after its write
		// succeeds.
		Hashtable newEvents = new Hashtable(events);
		newEvents.put(new Integer(dayOfWeek), dayOfWeekEvents);
		saveEvents(newEvents);
	}

	/**
	 * Inserts the event at the index in the list of its day of week.
	 */
	public void saveEvent(SimEvent event, int index) throws IOException {
		// The day key comes from the event's own timestamp in the default time zone.
		int dayOfWeek = event.getDateField(0);
		List stored = loadDayOfWeekEvents(dayOfWeek);
		// A copy of the stored list, so a failed save leaves the stored day untouched. The index
		// must be 0 to size, or add throws IndexOutOfBoundsException.
		List dayOfWeekEvents = stored == null ? new ArrayList() : new ArrayList(stored);
		dayOfWeekEvents.add(index, event);
		saveDayOfWeekEvents(dayOfWeek, dayOfWeekEvents);
	}

	public void close() {
		events = null;
		file = null;
	}
}
