package com.torsanor.mindstormscustomcontroller;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/* Launcher
* The README's start command: runs MainActivity under Robolectric (ScreenshotRun) and ends the JVM,
* whose brick threads never end.
* */
public class Launcher
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(ScreenshotRun.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
