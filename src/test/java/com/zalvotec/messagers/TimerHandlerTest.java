/*
 * Drives TimerHandler on Robolectric's paused main looper. It checks that the handler ticks once
 * when created, that stop cancels pending ticks, that repeated update calls queue one tick, and
 * that ticking ends once the controller reports it should not run.
 */
package com.zalvotec.messagers;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerHandlerTest
{
	private int ticks;
	private boolean running = true;

	@Test
	public void ticksUntilControllerStops()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		TimerHandler timer = new TimerHandler(new TimerHandler.ITimerController()
		{
			public void tick()
			{
				ticks++;
			}

			public boolean shouldTimerBeRunning()
			{
				// Caps the run at four ticks; clearing running makes a later update do nothing.
				return running && ticks < 4;
			}
		}, 50);
		looper.idle();
		assertEquals(1, ticks);

		timer.stop();
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals(1, ticks);

		timer.update();
		// A second update before the looper runs still yields only one tick.
		timer.update();
		looper.idle();
		assertEquals(2, ticks);
		looper.idleFor(Duration.ofMillis(50));
		assertTrue(ticks >= 3);
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals(4, ticks);
		assertFalse(timer.hasMessages(TimerHandler.MSG_UPDATE_TIME));

		running = false;
		ticks = 0;
		timer.update();
		looper.idle();
		assertEquals(0, ticks);
	}
}
