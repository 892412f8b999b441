/*
 * Pairs a command's exit code with its output, turning null output into an empty string; only exit
 * code 0 counts as success.
 */
package local.codex.carlauncher.manage;

/** 一条管理命令的退出码与输出。 */
public final class CommandResult {
    public final int exitCode;
    public final String output;

    public CommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output == null ? "" : output;
    }

    public boolean succeeded() {
        return exitCode == 0;
    }
}
