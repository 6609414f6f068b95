package opt.log;

import android.util.Log;

/**
 * The app's logger: every class logs through OmLogger.logger. Until setLogger installs another,
 * lines go straight to Android's log.
 */
public class OmLogger {

	public static final int INFO = 2;
	public static final int ERROR = 3;

	public interface Logger {
		void info(String msg);

		void error(String msg);
	}

	static int level = INFO;

	public static Logger logger = new Logger() {
		public void info(String msg) {
			write(INFO, msg);
		}

		public void error(String msg) {
			write(ERROR, msg);
		}
	};

	public static void setLogger(Logger newLogger) {
		logger = newLogger;
	}

	public static void setLogLevel(int newLevel) {
		level = newLevel;
	}

	/** Writes msg to Android's log when its level is at or above the set one. */
	public static void write(int msgLevel, String msg) {
		if (msgLevel >= level)
			Log.println(msgLevel == ERROR ? Log.ERROR : Log.INFO, "OmLogger", String.valueOf(msg));
	}
}
