// Stand-in for the Siemens com.siemens.mp.game.Light API, for MicroEmulator runs: only remembers the state.
package com.siemens.mp.game;

public class Light {
	public static boolean on;

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
