/*
 * Runs one argument list as a child process with stdin closed and stderr merged into stdout,
 * collecting the output on a reader thread while the caller waits up to the timeout.
 */
package local.codex.carlauncher.manage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 直接运行命令（不经 shell），合并输出，超时则结束进程。 */
final class ProcessCommands {
    private ProcessCommands() {
    }

    static CommandResult run(List<String> arguments, int timeoutSeconds)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
        // Closing stdin at once makes a command that reads input see end of file instead of
        // waiting until the timeout.
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Read on its own thread, so a full pipe can't keep the process from ending.
        Thread reader = new Thread(() -> {
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    // The lock on output is shared with the final toString, so the result is never
                    // read while a chunk is being appended.
                    synchronized (output) {
                        output.write(buffer, 0, read);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "ManagementCommand");
        reader.start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            // After a timeout the partial output is discarded and the IOException names the limit,
            // for example 20 seconds for RootBackend.
            reader.join(1000);
            throw new IOException("命令超时（" + timeoutSeconds + " 秒）");
        }
        // The reader gets at most one more second to drain what the process left in the pipe;
        // anything arriving later is missing from the result.
        reader.join(1000);
        synchronized (output) {
            return new CommandResult(process.exitValue(),
                    output.toString(StandardCharsets.UTF_8.name()).trim());
        }
    }
}
