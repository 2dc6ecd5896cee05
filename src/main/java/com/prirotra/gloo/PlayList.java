/*
 * A first-in, first-out queue of Intents: add appends to the tail, pop takes from the head, and
 * reset empties the queue.
 */
package com.prirotra.gloo;

import android.content.Intent;

import java.util.LinkedList;

public class PlayList {

	LinkedList<Intent> playList = new LinkedList<Intent>();
	
	public static final String ADD_CMD = "ADD";
	public static final String PAUSE_CMD = "PAUSE";
	public static final String RESUME_CMD = "RESUME";
	public static final String STOP_CMD = "STOP";
	
	public PlayList()
	{	
	}
	
	public void  add(Intent aviObj)
	{
		playList.addLast(aviObj);
	}
	
	public void reset()
	{
		playList.clear();
	}
	
	/**
	 * Throws NoSuchElementException when the queue is empty, so call isEmpty first.
	 */
	public Intent pop()
	{
		return playList.pop();
	}

	public boolean isEmpty() {
		return playList.isEmpty();
	}

}
