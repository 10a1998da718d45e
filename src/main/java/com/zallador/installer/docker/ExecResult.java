/*
 * Outcome of a finished command: its exit code and its output as one string.
 * BootstrapUpdateManager logs it through toString and tests the code for zero.
 */
package com.zallador.installer.docker;

public class ExecResult {

    private final int exitCode;
    private final String commandOutput;

    public ExecResult(final int exitCode, final String commandOutput) {
        this.exitCode = exitCode;
        this.commandOutput = commandOutput;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    public String getCommandOutput() {
        return this.commandOutput;
    }

    @Override
    public String toString() {
        return "exit code " + this.exitCode + ", output: " + this.commandOutput;
    }
}
