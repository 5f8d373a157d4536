/*
 * Runs queued Runnables in the background. addQueue puts a command on an unbounded queue.
 * CommandThread, started in the constructor, takes each command in turn and hands it to a
 * one-thread pool, so commands run one at a time in the order they were queued.
 */
package com.velderex.card.utils;

import com.selderix.tool.nfc.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadManager{

	private static final int THREAD_COUNT=1;
	private MyApplication app;
	private volatile boolean stoped;
	private BlockingQueue<Runnable> commandQueue = new LinkedBlockingQueue<Runnable>();
	private Thread commandThread;
	private ExecutorService service;
	private List<Runnable> losenList = new ArrayList<Runnable>();
	

	public ThreadManager(MyApplication app) {
		
		this.app = app;
		service = Executors.newFixedThreadPool(THREAD_COUNT);
		commandThread=new CommandThread();
		commandThread.start();
	}

	public void addQueue(Runnable command) {
		commandQueue.offer(command);
	}
	
	public void addLosen(Runnable command){
		losenList.add(command);
	}
	
	private class CommandThread extends Thread {

		public CommandThread() {
			this.setName("ThreadManager.CommandThread");
		}

		@Override
		public void run() {
			
			while (!stoped) {
				try {
					// take blocks until a command arrives. Any exception is printed and the loop
					// goes on.
					Runnable command = commandQueue.take();
					service.execute(command);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
