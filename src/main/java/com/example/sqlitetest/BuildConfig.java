package com.example.sqlitetest;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
