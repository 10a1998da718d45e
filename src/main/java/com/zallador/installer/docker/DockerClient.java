/*
 * Runs docker CLI commands as fluent, single-use steps that a caller configures and then executes.
 * Each factory method returns a new step whose interface offers the setters for that command and
 * ends in exec. Exec calls the step's prepareCommand to put the argument list on the client's
 * CommandExecutor, logs it, runs it in the working directory, and logs the outcome. All steps of
 * one client share that executor and directory, which is why the command is set immediately before
 * it runs. A non-zero exit code becomes a DockerClientExecutionException unless the caller passes
 * shouldFail as false.
 */
package com.zallador.installer.docker;

import com.zallador.installer.utils.CommandExecutor;
import com.wm.distman.install.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Docker client is a representation of an API available through a docker CLI binary.
 */
public class DockerClient {
    //Working directory used by underlying CommandExecutor
    private File workingDirectory;
    /**
     * Stays null when the client is built from a plain directory, yet the login step reads the
     * base image and registry credentials from it, so login needs a client built from a
     * DockerSession.
     */
    private DockerSession dockerSession;
    /**
     * One executor for every step of this client: each exec first sets its own command on it and
     * then runs it.
     */
    private CommandExecutor commandExecutor = new CommandExecutor();

    public DockerClient(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public DockerClient(DockerSession dockerSession) {
        // Commands then run in the installer's executable directory, and the session is kept for
        // the login step.
        this(dockerSession.getInstallerExecutableDir().toFile());
        this.dockerSession = dockerSession;
    }

    /**
     * Allows to execute docker login command.
     * Returns Step on which you need to call exec() to run its command.
     */
    public DockerClient.Step login() {
        return new LoginStepImpl();
    }

    public DockerClient.StepWithTag listImages() {
        return new ListImagesStepImpl();
    }

    /**
     * Setters go in the order the returned types allow, e.g.
     * buildImage().withDockerFile(f).withBuildArg("A=1").withPath(p).withTag("t").exec(); withPath
     * and withTag narrow the type, so they come last, and withPath may be skipped.
     */
    public DockerClient.BuildImageStep buildImage() {
        return new BuildImageStepImpl();
    }

    /**
     * The returned step needs withId before exec, since the ID is placed straight into the
     * command.
     */
    public DockerClient.StepWithId removeImage() {
        return new RemoveImageStepImpl();
    }

    public DockerClient.StepWithId createContainer() {
        return new CreateContainerStepImpl();
    }

    public DockerClient.StepWithId removeContainer() {
        return new RemoveContainerStepImpl();
    }

    /**
     * Chain from, usingSource and toDestination in that order; toDestination returns a plain Step
     * ready for exec.
     */
    public DockerClient.CopyStep copy() {
        return new CopyStepImpl();
    }

    public DockerClient.Step version() {
        return new VersionStepImpl();
    }

    protected CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    /**
     * Builds a docker login whose password is written to the process's standard input instead of
     * appearing among the arguments.
     */
    private class LoginStepImpl extends StepImpl implements DockerClient.SensitiveInfoStep {
        String registry;
        List<String> sensitiveCommand = new ArrayList<String>();

        private LoginStepImpl() {
        }

        @Override
        public void prepareCommand() {
            // The registry is whatever precedes the first slash of the base image, e.g.
            // "myregistry/app/base" splits into three parts and gives "myregistry"; a name with no
            // slash such as "ubuntu" leaves it empty so docker uses its default registry.
            String[] parts = dockerSession.getBaseImage().split("/");
            registry = parts.length > 1 ? parts[0] : "";
            // A fresh list on every call keeps a repeated exec from appending a second copy of the
            // arguments.
            sensitiveCommand = new ArrayList<String>();
            sensitiveCommand.add("docker");
            sensitiveCommand.add("login");
            sensitiveCommand.add(registry);
            sensitiveCommand.add("-u");
            sensitiveCommand.add(dockerSession.getRegistryUser());
            sensitiveCommand.add("--password-stdin");
            // The password goes to docker's standard input, so it never shows in the process list.
            commandExecutor.command(getObfuscatedCommand(), sensitiveCommand.toArray(new String[0])).input(dockerSession.getRegistryPwd());
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Login to %s registry ...", registry));
        }

        @Override
        protected void logMessageAfterExecution() {
            // The null check covers a failed run where exec threw before result was set.
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Login to %s was successful.", registry));
            } else {
                DebugLog.debug(12, String.format("DC>> There was an error during login to %s.", registry));
            }
        }

        @Override
        public List<String> getObfuscatedCommand() {
            // Read by callers through the SensitiveInfoStep interface; it is empty until
            // prepareCommand has run.
            return sensitiveCommand;    
        }
    }

    private class ListImagesStepImpl extends StepWithTagImpl {
        private ListImagesStepImpl() {
        }

        @Override
        public void prepareCommand() {
            // With a tag, -q makes docker print only image IDs, so empty output means no image
            // carries that tag; without one the full table is listed.
            if (tag != null) {
                commandExecutor.command("docker", "image", "ls", "-q", tag);
            } else {
                commandExecutor.command("docker", "image", "ls");
            }
        }

        @Override
        protected void logMessageBeforeExecution() {
            if (tag != null) {
                DebugLog.debug(15, String.format("DC>> Listing images with tag %s ...", tag));
            } else {
                DebugLog.debug(15, "DC>> Listing images ...");
            }
        }

        @Override
        protected void logMessageAfterExecution() {
            // Only called after exec has stored a result, so result is non-null here.
            DebugLog.debug(15, result.getCommandOutput());
        }
    }

    private class BuildImageStepImpl extends StepWithTagImpl implements DockerClient.BuildImageStep {
        /**
         * Must be set before exec, because prepareCommand calls getAbsolutePath on it.
         */
        private File dockerFile;
        private String path;
        private List<String> args = new ArrayList<String>();

        private BuildImageStepImpl() {
        }

        public DockerClient.BuildImageStep withDockerFile(File dockerFile) {
            this.dockerFile = dockerFile;
            return this;
        }

        public DockerClient.BuildImageStep withBuildArg(String arg) {
            this.args.add(arg);
            return this;
        }

        public DockerClient.StepWithTag withPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Example: args ["A=1"], Dockerfile /w/Dockerfile, tag "t", no path gives docker build
         * --build-arg A=1 -f /w/Dockerfile -t t . with each build argument preceded by its own
         * flag.
         */
        @Override
        public void prepareCommand() {
            List<String> argsToSetList = new ArrayList<String>();
            argsToSetList.add("docker");
            argsToSetList.add("build");
            for (String arg : args) {
                argsToSetList.add("--build-arg");
                argsToSetList.add(arg);
            }
            argsToSetList.add("-f");
            argsToSetList.add(dockerFile.getAbsolutePath());
            argsToSetList.add("-t");
            argsToSetList.add(tag);
            // The build context defaults to ".", which docker resolves against the working
            // directory the executor runs in.
            argsToSetList.add(path != null ? path : ".");
            commandExecutor.command(argsToSetList.toArray(new String[argsToSetList.size()]));
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Building %s image using %s ...", tag, dockerFile));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Image %s build successfully.", tag));
            } else {
                DebugLog.debug(12, String.format("DC>> There was an error while building image with ID %s.", tag));
            }
        }
    }

    private class RemoveImageStepImpl extends StepWithIdImpl {
        private RemoveImageStepImpl() {
        }

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "image", "rm", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Removing an image with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Image with ID %s was removed.", id));
            } else {
                DebugLog.debug(12, String.format("DC>> There was an error while removing an image with ID %s.", id));
            }
        }
    }

    private class CreateContainerStepImpl extends StepWithIdImpl {
        private CreateContainerStepImpl() {
        }

        @Override
        public void prepareCommand() {
            // The id here is an image ID; docker create prints the new container's ID, which
            // callers can read from the command output for a later copy or removal.
            commandExecutor.command("docker", "create", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Creating a container from image with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Container with ID %s was created successfully.", id));
            } else {
                DebugLog.debug(12, String.format("DC>> There was an error while creating a container with ID %s.", id));
            }
        }
    }

    private class RemoveContainerStepImpl extends StepWithIdImpl {
        private RemoveContainerStepImpl() {
        }

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "rm", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Removing a container with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Container with ID %s was removed.", id));
            } else {
                DebugLog.debug(12, String.format("DC>> There was an error during removal of container with ID %s.", id));
            }
        }
    }

    private class CopyStepImpl extends StepImpl implements DockerClient.CopyStep {
        private String containerId;
        private String source;
        private String destination;

        private CopyStepImpl() {
        }

        @Override
        public void prepareCommand() {
            // The container ID and path are joined with a colon, e.g. "abc123" and "/opt/app" give
            // abc123:/opt/app, the form docker cp uses for a path inside a container.
            commandExecutor.command("docker", "cp", containerId + ':' + source, destination);
        }

        public DockerClient.CopyStep from(String containerId) {
            this.containerId = containerId;
            return this;
        }

        public DockerClient.CopyStep usingSource(String source) {
            this.source = source;
            return this;
        }

        public DockerClient.Step toDestination(String destination) {
            this.destination = destination;
            return this;
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("DC>> Copying %s to %s from a container with ID %s.", source, destination, containerId));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("DC>> Copied successfully %s to %s from a container with ID %s.", source, destination, containerId));
            } else {
                DebugLog.debug(12, String.format("DC>> There was a problem while copying %s to %s from a container with ID %s.", source, destination, containerId));
            }
        }
    }

    private class VersionStepImpl extends StepImpl {
        private VersionStepImpl() {
        }

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "version");
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, "DC>> Getting Docker version ...");
        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, String.format("DC>> Docker version: %s", result.getCommandOutput()));
        }
    }

    private abstract class StepWithTagImpl extends StepImpl implements DockerClient.StepWithTag {
        /**
         * Left null until withTag; list images then falls back to listing everything.
         */
        protected String tag;

        private StepWithTagImpl() {
        }

        @Override
        public DockerClient.Step withTag(String tag) {
            this.tag = tag;
            return this;
        }
    }

    private abstract class StepWithIdImpl extends StepImpl implements DockerClient.StepWithId {
        protected String id;

        private StepWithIdImpl() {
        }

        @Override
        public DockerClient.Step withId(String id) {
            this.id = id;
            return this;
        }
    }

    private abstract class StepImpl implements Step {
        /**
         * Result of this step's latest run; null until exec has returned from the executor, and
         * replaced by each later exec.
         */
        ExecResult result;

        @Override
        public ExecResult exec() throws DockerClientExecutionException {
            // Uses the current process environment and treats a non-zero exit code as failure.
            return exec(true);
        }

        @Override
        public ExecResult exec(boolean shouldFail) throws DockerClientExecutionException {
            return exec(System.getenv(), shouldFail);
        }

        @Override
        public ExecResult exec(Map<String, String> env, boolean shouldFail) throws DockerClientExecutionException {
            // The command is built at exec time, so setters called after creating the step but
            // before exec are all taken into account.
            prepareCommand();
            // When the executor holds a non-empty list of arguments for logging, that list is
            // logged in place of the real command.
            if (commandExecutor.getObfuscatedCommand().isEmpty()) {
                DebugLog.debug("DC>> Command: " + commandExecutor.command());
            } else {
                DebugLog.debug("DC>> Command: " + Arrays.toString(commandExecutor.getObfuscatedCommand().toArray()));
            }
            logMessageBeforeExecution();
            try {
                result = executeCommand(env);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up the thread can still see the interruption.
                Thread.currentThread().interrupt();
                throw new DockerClientExecutionException(e);
            } catch (IOException e) {
                throw new DockerClientExecutionException(e);
            }
            logMessageAfterExecution();

            // With shouldFail false the caller gets the result for any exit code and must check it
            // itself; the after-execution log has already recorded the outcome either way.
            if (shouldFail && result.getExitCode() != 0) {
                throw new DockerClientExecutionException(result.toString());
            }

            return result;
        }

        protected abstract void logMessageBeforeExecution();

        protected abstract void logMessageAfterExecution();

        private ExecResult executeCommand(Map<String, String> env) throws InterruptedException, IOException {
            return commandExecutor.execute(workingDirectory, env);
        }
    }

    /**
     * Common end of every chain: prepareCommand is public but exec already calls it, so callers
     * need only exec.
     */
    public interface Step {
        void prepareCommand();
        ExecResult exec() throws DockerClientExecutionException;
        ExecResult exec(boolean shouldFail) throws DockerClientExecutionException;
        ExecResult exec(Map<String, String> env, boolean shouldFail) throws DockerClientExecutionException;
    }

    interface StepWithId {
        DockerClient.Step withId(String id);
    }

    interface StepWithTag {
        DockerClient.Step withTag(String tag);
    }

    interface BuildImageStep extends DockerClient.StepWithTag {
        DockerClient.BuildImageStep withDockerFile(File dockerFile);
        DockerClient.BuildImageStep withBuildArg(String arg);
        DockerClient.StepWithTag withPath(String path);
    }

    interface CopyStep extends DockerClient.Step {
        DockerClient.CopyStep from(String containerId);
        DockerClient.CopyStep usingSource(String source);
        DockerClient.Step toDestination(String destination);
    }

    interface RemoveContainerStep extends DockerClient.Step {
        DockerClient.Step withId(String id);
    }

    interface SensitiveInfoStep extends Step {
        List<String> getObfuscatedCommand();
    }
}
