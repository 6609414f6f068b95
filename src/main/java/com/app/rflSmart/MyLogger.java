package com.app.rflSmart;

import java.util.concurrent.LinkedBlockingQueue;

import opt.log.OmLogger;

/** Writes the app's log lines to Android's log from its own thread, so callers never wait. */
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
            while (true) {
                Object[] line = lines.take();
                OmLogger.write((Integer) line[0], (String) line[1]);
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }
}
