package com.zallador.installer.utils;

import com.zallador.installer.docker.ExecResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs one command, with stderr merged into its output. A command that holds a secret also keeps an
 * obfuscated copy for logging, and a secret can go to its standard input; setting a command clears
 * both.
 */
public class CommandExecutor {

    private List<String> command = new ArrayList<>();
    private List<String> obfuscatedCommand = new ArrayList<>();
    private String input;

    public CommandExecutor command(final String... command) {
        return this.command(new ArrayList<>(), command);
    }

    public CommandExecutor command(final List<String> obfuscatedCommand, final String... command) {
        this.command = new ArrayList<>(Arrays.asList(command));
        this.obfuscatedCommand = new ArrayList<>(obfuscatedCommand);
        this.input = null;
        return this;
    }

    public CommandExecutor input(final String input) {
        this.input = input;
        return this;
    }

    public List<String> command() {
        return this.command;
    }

    public List<String> getObfuscatedCommand() {
        return this.obfuscatedCommand;
    }

    /**
     * Runs the command in directory with env as its whole environment, or this process's
     * environment when env is null.
     */
    public ExecResult execute(final File directory, final Map<String, String> env) throws IOException, InterruptedException {
        final ProcessBuilder processBuilder = new ProcessBuilder(this.command).directory(directory).redirectErrorStream(true);
        if (env != null) {
            processBuilder.environment().clear();
            processBuilder.environment().putAll(env);
        }
        final Process process = processBuilder.start();
        if (this.input != null) {
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(this.input.getBytes());
            }
        }
        final String output = new String(process.getInputStream().readAllBytes());
        return new ExecResult(process.waitFor(), output);
    }
}
