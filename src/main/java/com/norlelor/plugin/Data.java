/*
 * Holds one row query's answer: the row strings, how many there are and whether any matched.
 */
package com.norlelor.plugin;

public class Data
{
	public String[] rows;
	public int rowCount;
	public boolean foundRows;

	public Data(String[] rows, int rowCount, boolean foundRows)
	{
		this.rows = rows;
		this.rowCount = rowCount;
		this.foundRows = foundRows;
	}
}
