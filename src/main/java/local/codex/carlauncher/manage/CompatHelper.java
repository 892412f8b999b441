/*
 * Works out whether the helper app can be reached and starts the one step that is due: opening the
 * installed helper, asking for the right to install unknown apps, or handing a copy of the bundled
 * installer to the system. eligible() and launch() check the same two facts in the same order, the
 * installed package first and then the asset. Each launch() call starts at most one activity for a
 * result. After the unknown-sources settings page returns, launch() has to be called again to
 * reach the install step.
 */
package local.codex.carlauncher.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 授权组件：一个单独的应用，打开本机调试连接。已安装时打开它；未安装时经系统安装器安装本应用附带的
 * 安装包。请求码 751、752、753 由 AppManagementActivity 处理。
 */
public final class CompatHelper {
    static final String PACKAGE = "local.codex.carhome.compat";
    private static final String APK = "compat-helper.apk";

    private CompatHelper() {
    }

    public static boolean eligible(Context context) {
        return installed(context) || bundled(context);
    }

    /**
     * Presence alone counts here, since the package info lookup succeeds for any installed
     * version; launch() separately checks that the package has a launch intent.
     */
    private static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean bundled(Context context) {
        // Opening the asset is the whole test, and the stream is closed unread; any IOException, a
        // missing asset included, counts as not bundled.
        try (InputStream ignored = context.getAssets().open(APK)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void launch(Activity activity) throws Exception {
        PackageManager manager = activity.getPackageManager();
        if (installed(activity)) {
            Intent helper = manager.getLaunchIntentForPackage(PACKAGE);
            if (helper == null) throw new IllegalStateException("授权组件已停用");
            activity.startActivityForResult(helper, 753);
            return;
        }
        if (!bundled(activity)) throw new FileNotFoundException("本应用未附带授权组件");
        // On Android 8 and later, installing needs this app's unknown-sources permission; without
        // it only the settings page for this package opens under code 752, and the install waits
        // for a later launch() call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !manager.canRequestPackageInstalls()) {
            activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())), 752);
            return;
        }
        // The asset is copied to a real file on every call, overwriting any earlier copy, because
        // the installer is given a content URI to that file rather than the asset stream.
        File folder = new File(activity.getFilesDir(), "compat");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法准备授权组件");
        File apk = new File(folder, APK);
        try (InputStream input = activity.getAssets().open(APK);
             OutputStream output = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
        // URI read permission lets the installer open the private copy, and EXTRA_RETURN_RESULT
        // asks it to report the outcome back under request code 751.
        activity.startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true), 751);
    }
}
