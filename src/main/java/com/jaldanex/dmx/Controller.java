package com.jaldanex.dmx;

import android.content.SharedPreferences;

import com.jaldanex.dmx.messages.Message;
import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.programmer.Commands;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class Controller implements IController {
		
	/**
	 * Static flags shared by every controller, set on the UI thread and read on the DMX thread.
	 */
	public static volatile boolean sendSignal;
	public static volatile boolean deviceCP;
	public static volatile boolean cpSignal;
	
	private int mMaxMessageWithoutKeepAlive = 5;
	private int mMaxCPKeepAlive = 500;
	
	private volatile State mState;
	private Queue<Message> mMessages = new LinkedList<Message>();
	
	private Runnable mRunnable = new Runnable() {
				
		// Counters start at 4 so the first keep-alive comes after one message rather than five.
		private int mCountSendedMessage = 4;

		private int mCountSendedCP = 4;

		private Port mSender;
		
		@Override
		public void run() {
			// The port is opened on the worker thread, so audio setup and writes stay on one
			// thread. Each worker stops its own port, even when a restart has begun the next one.
			Port sender = mSender = new Port(Options.getInstance());
			sender.start();
			while (!Thread.interrupted()) {
				// Queued messages are drained under the lock, so posting callers block only while
				// a batch is being sent.
				synchronized (mMessages) {
					Message message;
					while ((message = mMessages.poll()) != null) {
						sendMessage(message);
					}
				}
				// With no state set, every loop pass emits a keep-alive instead.
				if (mState != null) {
					sendMessage(mState);
				} else {
					sendKeepAlive();
				}
				mSender.flush();
			}
			
			sender.stop();
		}
		
		private void sendColorPiano() {
			mSender.send(Commands.COMMAND_COLOR_PIANO.getData());
			mSender.sendWhite();
			mCountSendedCP = 0;
		}
		
		private void sendKeepAlive() {
			if(sendSignal){
			mSender.send(Commands.COMMAND_KEEP_ALIVE.getData());
			mSender.sendWhite();
			mCountSendedMessage = 0;
			}
		}
				
		// Nothing is sent while sendSignal is false. Normal mode puts a keep-alive after every 5
		// messages. CP mode sends a message only once per cpSignal pulse and a colour-piano frame
		// after more than 500 calls.
		private void sendMessage(Message message) {
			if(sendSignal){
			if(!deviceCP) {
				if (mCountSendedMessage >= mMaxMessageWithoutKeepAlive) {
					sendKeepAlive();
				}
				mSender.send(message.getData());
				mCountSendedMessage++;
				}
			else {
				if (mCountSendedCP>mMaxCPKeepAlive) {
					sendColorPiano();
				}
				else if(cpSignal){
				mSender.send(message.getData());
				cpSignal = false;
				}
				
				mCountSendedCP++;
				}
			
			}
		}					
	};

	private Thread mCurrentThread;

	private OnControllerListener mListener;


	
	@Override
	public State getState() {
		return mState;
	}

	
	@Override
	public boolean isStarted() {
		return mCurrentThread != null;
	}

	public void load(SharedPreferences preferences) {
		Options.getInstance().load(preferences);
	}
	
	@Override
	public void postMessage(Message pMessage) {
		synchronized (mMessages) {
			mMessages.add(pMessage);
		}
	}
	
	@Override
	public void postMessages(Message ...pMessages) {
		synchronized (mMessages) {
			mMessages.addAll(Arrays.asList(pMessages));
		}
	}
		
	@Override
	public void setListener(OnControllerListener pListener) {
		mListener = pListener;
		// The new listener is told the current state at once.
		if (isStarted()) {
			mListener.onStart(this);
		} else {
			mListener.onStop(this);
		}
	}


	@Override
	public void setState(State pState) {
		mState = pState;
	}


	public void start() {
		if (mCurrentThread == null) {
			mCurrentThread = new Thread(mRunnable, "DMX");
			mCurrentThread.start();
			if (mListener != null) {
				mListener.onStart(this);
			}
		}
	}


	public void stop() {
		if (mCurrentThread != null) {
			// The worker sees the interrupt at its next loop check and stops the port itself.
			mCurrentThread.interrupt();
			mCurrentThread = null;
			if (mListener != null) {
				mListener.onStop(this);
			}	
		}
	}


}
