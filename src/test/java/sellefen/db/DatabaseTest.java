/*
 * Exercises the server-side Database directly in this JVM, with no network connection. One test
 * adds, searches, updates and deletes Animal records, writes them to files in a fresh directory
 * and reads them back through a newly loaded Database. The other stores Bird criteria in a
 * Hashtable, joins them with DatabaseConnection.addCriteria and checks that one row remains.
 * RMIDatabaseProvider.getDatabase hands out one Database per record class, cached under the class
 * name, which is why the first test removes that entry to force a reload from the file.
 */
package sellefen.db;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

import sellefen.db.server.Database;
import sellefen.db.server.RMIDatabaseProvider;

public class DatabaseTest {

	/**
	 * Record type whose public fields act as search criteria when an instance is passed as a
	 * sample; it is Serializable so it can be written to the database file.
	 */
	public static class Animal implements java.io.Serializable {
		public String sName;
		public int iAge;
		public Animal() {
		}
		Animal(String sName, int iAge) {
			this.sName = sName;
			this.iAge = iAge;
		}
	}

	/**
	 * A separate class gets its own Database, so the Bird rows never mix with the Animal rows;
	 * bySize provides a byte field for the list search.
	 */
	public static class Bird implements java.io.Serializable {
		public String sName;
		public int iAge;
		public byte bySize;
		public Bird() {
		}
		Bird(String sName, int iAge, int iSize) {
			this.sName = sName;
			this.iAge = iAge;
			this.bySize = (byte) iSize;
		}
	}

	/**
	 * Returns the cached Animal database, or a newly loaded one once the cache entry has been
	 * removed.
	 */
	private static Database getDb() throws Exception {
		return (Database) RMIDatabaseProvider.getDatabase(Animal.class);
	}

	@Test
	public void addSearchUpdateDeleteAndReadBackFromFiles() throws Exception {
		// nanoTime gives every run a new directory, so no file from an earlier run is read back.
		String sDir = "target" + File.separator + "dbtest" + System.nanoTime();
		// The previous directory is restored in the finally block, so later tests see the setting
		// they had before.
		String sOldDir = Database.getDbDirectory();
		Database.setDbDirectory(sDir);
		try {
			check(sDir);
		} finally {
			Database.setDbDirectory(sOldDir);
		}
	}

	private void check(String sDir) throws Exception {
		Database db = getDb();
		// add returns one position per object, in the order given: Rex, Rosa, Tom.
		int[] arPos = db.add(new Object[] {new Animal("Rex", 3), new Animal("Rosa", 5), new Animal("Tom", 3)});
		assertEquals(3, arPos.length);
		// set fields are criteria: a String matches its start, an int must be equal
		assertArrayEquals(new int[] {arPos[0], arPos[1]}, sorted(db.search(new Animal("R", 0))));
		// With "R" and 5, Rex (age 3) fails the age criterion and only Rosa matches both.
		assertArrayEquals(new int[] {arPos[1]}, db.search(new Animal("R", 5)));
		// An empty sample finds all three rows, so a null String and an int of 0 act as no
		// criterion, as with Animal("R", 0) above.
		assertEquals(3, db.search(new Animal()).length);
		// The Hashtable form holds the base sample under "", the value 4 under "iAge" and the
		// condition "iAge >" under "sys c"; only Rosa, at age 5, is above 4, while Rex and Tom are
		// 3.
		Hashtable ht = new Hashtable();
		ht.put("", new Animal());
		ht.put("iAge", new Animal(null, 4));
		ht.put("sys c", "iAge >");
		assertArrayEquals(new int[] {arPos[1]}, db.search(ht));

		// Only sName is written, so the 0 in the sample does not overwrite Rex's age, which stays
		// 3 as asserted below.
		db.update(new Animal("Max", 0), new int[] {arPos[0]}, "sName");
		Animal a = (Animal) db.getObject(arPos[0]);
		assertEquals("Max", a.sName);
		assertEquals(3, a.iAge);

		// Deleting Tom leaves two rows, and his position no longer exists.
		db.delete(new int[] {arPos[2]});
		assertFalse(db.isPositionExisting(arPos[2]));
		assertEquals(2, db.search(new Animal()).length);

		// The file is named after the class, with dots replaced by underscores, and lies in sDir.
		Database.writeDatabasesToFiles();
		assertTrue(new File(sDir, Animal.class.getName().replace('.', '_')).length() > 0);
		// forget the loaded database, so the next one reads the file
		Field f = Database.class.getDeclaredField("htClassnameWithLoadedDatabase");
		f.setAccessible(true);
		((Hashtable) f.get(null)).remove(Animal.class.getName());
		// The cache entry was removed, so this is a new instance loaded from the file, as
		// assertNotSame confirms.
		Database dbRead = getDb();
		assertNotSame(db, dbRead);
		assertEquals(2, dbRead.search(new Animal()).length);
		// Positions survive the round trip: arPos[0] still addresses the renamed record and
		// arPos[1] still holds Rosa.
		assertEquals("Max", ((Animal) dbRead.getObject(arPos[0])).sName);
		assertEquals(5, ((Animal) dbRead.getObject(arPos[1])).iAge);
		assertFalse(dbRead.isPositionExisting(arPos[2]));
	}

	@Test
	public void orCriteriaJoinedByTheClientStayTogetherBeforeAnAnd() throws Exception {
		Database db = (Database) RMIDatabaseProvider.getDatabase(Bird.class);
		// Bob's age of -2 puts a negative int into the list search.
		int[] arPos = db.add(new Object[] {new Bird("Rex", 3, 1), new Bird("Rosa", 5, 2), new Bird("Tom", 3, 2), new Bird("Bob", -2, 2)});
		Hashtable ht = new Hashtable();
		ht.put("", new Bird());
		ht.put("iAge", new int[] {3, 4});
		// The leading dot keeps a second iAge criterion under a key distinct from "iAge", since a
		// Hashtable holds only one value per key.
		ht.put(".iAge", new int[] {5});
		ht.put("sName", new String[] {"Bob"});
		ht.put("bySize", new byte[] {1, 3});
		sellefen.db.client.DatabaseConnection.addCriteria(ht, "iAge", false);
		sellefen.db.client.DatabaseConnection.addCriteria(ht, ".iAge", true);
		sellefen.db.client.DatabaseConnection.addCriteria(ht, "sName", true);
		sellefen.db.client.DatabaseConnection.addCriteria(ht, "bySize", false);
		// size 1 and (age 3 or age 5 or Bob); the list searches of a negative int and of a byte in
		// a table of four rows must not fail either
		assertArrayEquals(new int[] {arPos[0]}, db.search(ht));
	}

	/**
	 * Sorts in place and returns the same array, so positions can be compared regardless of the
	 * order search returns them in.
	 */
	private static int[] sorted(int[] ar) {
		java.util.Arrays.sort(ar);
		return ar;
	}
}
