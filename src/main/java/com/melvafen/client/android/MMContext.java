/*
 * Two mutable int fields with no methods, which callers set and read directly.
 */
package com.melvafen.client.android;

/**
 * The token a placeholder hands from task to task: the run it belongs to, and the ad it shows.
 */
class MMContext {
	int runIndex;
	int index;
}
