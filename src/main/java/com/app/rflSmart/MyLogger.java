package com.app.rflSmart;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opt.log.OmLogger;

/**
 * Writes the app's log lines to Android's log from its own thread, so callers never wait. Once
 * another logger has replaced it, it ends after writing what it holds.
 */
class MyLogger extends Thread implements OmLogger.Logger {
    private final LinkedBlockingQueue<Object[]> lines = new LinkedBlockingQueue<>();

    MyLogger() {
        setDaemon(true);
    }

    public void info(String msg) {
        lines.offer(new Object[]{OmLogger.INFO, msg});
    }

    public void error(String msg) {
        lines.offer(new Object[]{OmLogger.ERROR, msg});
    }

    @Override
    public void run() {
        try {
            while (OmLogger.logger == this || !lines.isEmpty()) {
                Object[] line = lines.poll(1, TimeUnit.SECONDS);
                if (line != null)
                    OmLogger.write((Integer) line[0], (String) line[1]);
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }
}
