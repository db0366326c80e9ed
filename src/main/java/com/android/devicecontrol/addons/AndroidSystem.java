/*
 * Runs a command in a child process and collects its standard output as UTF-8 lines, returning
 * null when starting, reading or waiting fails.
 */
package com.android.devicecontrol.addons;

import com.android.devicecontrol.utils.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Access to the device's shell commands.
 */
public class AndroidSystem {

    private static final String TAG = "AndroidSystem";

    /**
     * Runs a command and returns its output lines without line terminators, or null when it
     * cannot be run.
     */
    public static List<String> executeSystemCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Output is read before waitFor so a process that fills its output pipe cannot stall
            // while the caller waits for it to exit; the exit code is never checked, so a failing
            // command still returns its lines.
            List<String> lines = IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8);
            process.waitFor();
            return lines;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Cannot execute " + command + ": " + e.getMessage());
            return null;
        }
    }
}
