/*
 * Main adds no members; all its behavior comes from MainActivity.
 */
package com.beldetix.hero;

public class Main extends MainActivity
{}
