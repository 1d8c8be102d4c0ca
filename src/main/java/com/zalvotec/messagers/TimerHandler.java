package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the looper of the thread that creates it, ticking the controller until
 * shouldTimerBeRunning returns false.
 */
public class TimerHandler extends Handler
{
	protected static final int MSG_UPDATE_TIME=0;

	public interface ITimerController
	{
		void tick();
		boolean shouldTimerBeRunning();
	}

	protected ITimerController mController;
	/** The update rate of the ITimerController in milliseconds. */
	protected int updateRateMs;

	public TimerHandler(ITimerController timerActivator)
	{
		// 1000 / 30 is about 33 ms in integer division, roughly 30 ticks per second.
		this(timerActivator, 1000 / 30);
	}
	public TimerHandler(ITimerController timerController, int updateRateMs)
	{
		mController=timerController;
		this.updateRateMs = updateRateMs;
		// The constructor starts ticking at once, so the controller must be ready to tick before
		// construction.
		start();
	}

	/** Starts the timer. */
	public void start()
	{
		sendEmptyMessage(MSG_UPDATE_TIME);
	}

	public void setInterval(int updateRate)
	{
		// Takes effect from the next scheduled tick; zero would make the modulo in handleMessage
		// throw.
		this.updateRateMs = updateRate;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_UPDATE_TIME:
				mController.tick();
				if (mController.shouldTimerBeRunning())
				{
					// Schedule the next tick aligned to a multiple of the update rate
					long delay = updateRateMs - System.currentTimeMillis() % updateRateMs;
					sendEmptyMessageDelayed(MSG_UPDATE_TIME, delay);
				}
				break;
		}
	}

	/** Stops the timer. */
	public void stop()
	{
		removeMessages(MSG_UPDATE_TIME);
	}

	/** Drops any pending tick and, if the timer should be running, schedules an immediate one. */
	public void update()
	{
		// Removing first keeps a single pending tick, so ticks do not pile up.
		removeMessages(MSG_UPDATE_TIME);
		if(mController.shouldTimerBeRunning())
			sendEmptyMessage(MSG_UPDATE_TIME);
	}


}
