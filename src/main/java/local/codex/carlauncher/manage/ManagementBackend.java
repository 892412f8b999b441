/*
 * Shared by the root and local adb routes: a label, command execution, release.
 */
package local.codex.carlauncher.manage;

/** 一种可执行管理命令的授权方式。 */
public interface ManagementBackend {
    String name();

    CommandResult execute(ManagementCommand command) throws Exception;

    void close();
}
