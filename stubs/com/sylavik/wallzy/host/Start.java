// Stand-in for the device that starts the app: Robolectric is the host here. Starts the stand-in
// wallpaper API, points the app at it and launches MainActivity as Android starts a launcher.
package com.sylavik.wallzy.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    public static void main(String[] args) {
        ApiServer api = ApiServer.start();
        System.setProperty("wallzy.api", api.baseUrl());
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        api.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
