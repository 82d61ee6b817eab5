package com.jaldatia.poemtime;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs PoemTime under Robolectric as Android's launcher would, with the
 * device's external storage in target/device/sdcard, and prints the screen after each step.
 *
 * mvn -q test -Dtest=Start -Dsteps='Saadi|Bustan'
 *
 * Each step taps what reads its text: a dialog button, a menu item, a list row or the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Device device = new Device(new File("target/device/sdcard").getAbsoluteFile());
		device.launch();
		System.out.println(device.screen());
		for (String step : System.getProperty("steps", "").split("\\|")) {
			if (step.isEmpty())
				continue;
			System.out.println("> " + step);
			int opened = device.opened.size();
			try {
				device.tap(step);
			} catch (IllegalArgumentException e) {
				System.out.println("-- " + e.getMessage());
				return;
			}
			for (Intent intent : device.opened.subList(opened, device.opened.size()))
				System.out.println("-- opens " + intent.getData());
			System.out.println(device.screen());
		}
	}
}
