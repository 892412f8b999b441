/*
 * Binder service that ShizukuBackend binds to run management commands in a separate process as
 * shell or root. It rebuilds a ManagementCommand from the raw values and runs its argument list.
 * The result, or any failure, goes back as a JSON string with keys exit and output.
 */
package local.codex.carlauncher.manage;

import android.content.Context;

import org.json.JSONObject;

/** 由 Shizuku 拉起的用户服务，在 shell 或 root 身份下执行管理命令。*/
public final class ManagementUserService extends IManagementBridge.Stub {
    public ManagementUserService() {
    }

    public ManagementUserService(Context ignored) {
    }

    @Override
    public void destroy() {
        // Ends this whole service process, not just the binder.
        System.exit(0);
    }

    @Override
    public int uid() {
        return android.os.Process.myUid();
    }

    @Override
    public String execute(int operation, String packageName, int user) {
        JSONObject response = new JSONObject();
        try {
            int uid = android.os.Process.myUid();
            // Checked in this process because this is where the commands run; only root (0) or
            // shell (2000) is accepted.
            if (uid != 0 && uid != 2000) {
                throw new SecurityException("授权身份不支持管理系统应用");
            }
            // The package name is fixed in the code because no Context is kept here.
            if (operation >= ManagementCommand.DISABLE
                    && operation <= ManagementCommand.RESTORE
                    && PackageProtection.protectedName(
                    packageName, "local.codex.carhome.portable")) {
                throw new SecurityException("受保护组件不可修改");
            }
            CommandResult result = ProcessCommands.run(
                    new ManagementCommand(operation, packageName, user).arguments(), 20);
            response.put("exit", result.exitCode);
            response.put("output", result.output);
        } catch (Exception e) {
            // 异常也以 JSON 返回给调用方。
            try {
                // Errors, including an invalid package name from the ManagementCommand
                // constructor, return exit -1 and the exception message in the same format.
                response.put("exit", -1);
                response.put("output", e.getMessage());
            } catch (Exception ignored) {
            }
        }
        return response.toString();
    }
}
