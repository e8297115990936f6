/*
 * Keeps a static reference to the application, set when the system constructs it.
 */
package cn.ixvivex;

import android.app.Application;

public class Game7App extends Application {

	public static Game7App game7Instance;

	public Game7App() {
		game7Instance = this;
	}	
}
