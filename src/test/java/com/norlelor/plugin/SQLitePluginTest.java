/*
 * Tests SQLitePlugin against the database opened as data before each test and destroyed after it.
 * Writes return 0 on success and -1 on error. Row queries return a Data with a found flag, a row
 * count, and all cells flattened into one array.
 */
package com.norlelor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {
	SQLitePlugin sqlite = new SQLitePlugin();

	@Before
	public void openBundledDatabase() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		sqlite._SQLitePlugin_Init("SQLite");
		assertTrue(sqlite._SQLitePlugin_OpenDB("data"));
	}

	@After
	public void close() {
		sqlite._SQLitePlugin_Destroy();
	}

	@Test
	public void queriesTheBundledDataAndWhatIsWritten() {
		// Opening the database that is already open still succeeds.
		assertTrue(sqlite._SQLitePlugin_OpenDB("data"));
		assertEquals(0, sqlite._SQLitePlugin_ExecuteQuery("UPDATE items SET price = 90 WHERE name = 'shield'"));
		Data data = sqlite._SQLitePlugin_ExecuteRowQuery("SELECT id, name, price FROM items WHERE id <= 2 ORDER BY id");
		assertTrue(data.foundRows);
		assertEquals(2, data.rowCount);
		// Each cell is followed by a bar and the array ends with null: two rows of three columns
		// give six cells plus the null, seven entries in all.
		assertArrayEquals(new String[] { "1|", "sword|", "100|", "2|", "shield|", "90|", null }, data.rows);
	}

	@Test
	public void badSqlGivesMinusOneAndAnEmptyData() {
		assertEquals(-1, sqlite._SQLitePlugin_ExecuteQuery("UPDATE nothing SET x = 1"));
		Data data = sqlite._SQLitePlugin_ExecuteRowQuery("SELECT * FROM nothing");
		assertFalse(data.foundRows);
		assertEquals(0, data.rowCount);
		// With no result, the array holds only the closing null and foundRows is false.
		assertArrayEquals(new String[] { null }, data.rows);
	}

	@Test
	public void aQueryWithNoRowsFindsNone() {
		Data data = sqlite._SQLitePlugin_ExecuteRowQuery("SELECT * FROM items WHERE price < 0");
		assertFalse(data.foundRows);
		assertEquals(0, data.rowCount);
	}
}
