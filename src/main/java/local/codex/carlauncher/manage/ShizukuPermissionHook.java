/*
 * Wraps the Shizuku permission request: request asks with code 740, register's listener reports
 * only results for that code as a boolean, and the AutoCloseable it returns removes the listener.
 */
package local.codex.carlauncher.manage;

import android.content.pm.PackageManager;

import java.util.function.Consumer;

import rikka.shizuku.Shizuku;

/** 注册并请求 Shizuku 授权，结果以请求码 740 回调。 */
final class ShizukuPermissionHook {
    static AutoCloseable register(Consumer<Boolean> result) {
        Shizuku.OnRequestPermissionResultListener listener = (requestCode, grantResult) -> {
            // Results for other request codes are ignored, so only this class's request reruns
            // detection.
            if (requestCode == 740) {
                result.accept(grantResult == PackageManager.PERMISSION_GRANTED);
            }
        };
        Shizuku.addRequestPermissionResultListener(listener);
        return () -> Shizuku.removeRequestPermissionResultListener(listener);
    }

    static void request() {
        Shizuku.requestPermission(740);
    }
}
