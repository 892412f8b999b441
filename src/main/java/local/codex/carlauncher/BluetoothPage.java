/*
 * Base activity for pages that poll a vendor Bluetooth service through a binder and render its
 * state. onStart opens a link and arms a 4000 ms timeout. onService stores the binder, runs
 * onServiceReady and starts refresh, which reads on one worker thread and renders on the main
 * thread. It polls again every 900 ms, or after 1600 ms when a read fails. command runs one action
 * at a time and refreshes afterwards. A generation counter, bumped on each binding change and on
 * stop, makes late results be ignored.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

abstract class BluetoothPage<T> extends Activity {
  final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Kept as fields so removeCallbacks can cancel the exact instances that were posted.
   */
  private final Runnable poll = this::refresh, bindingTimeout = this::showUnavailable;
  private VendorBluetooth.Link link;
  private IBinder binder;
  private int generation;
  private boolean polling, acting;

  @Override protected void onStart() {
    super.onStart();
    link = new VendorBluetooth.Link(this, serviceName(), this::onService);
    // If open fails the page shows unavailable at once; otherwise onService must cancel this
    // timeout within 4000 ms.
    if (link.open()) main.postDelayed(bindingTimeout, 4000);
    else showUnavailable();
  }

  @Override protected void onStop() {
    main.removeCallbacks(poll);
    main.removeCallbacks(bindingTimeout);
    // Bumped before teardown so work still running on the worker no longer matches its stamp; the
    // flags are reset because those completions will never clear them.
    generation++;
    polling = acting = false;
    IBinder previous = binder;
    if (previous != null) onServiceLeaving(previous);
    binder = null;
    link.close();
    super.onStop();
  }

  @Override protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  private void onService(IBinder service) {
    main.removeCallbacks(bindingTimeout);
    generation++;
    binder = service;
    polling = acting = false;
    if (service == null) { main.removeCallbacks(poll); showUnavailable(); return; }
    onServiceReady(service);
    refresh();
  }

  void onServiceReady(IBinder service) {}
  void onServiceLeaving(IBinder service) {}
  abstract String serviceName();
  abstract void showUnavailable();
  abstract T read(IBinder service) throws RemoteException;
  abstract void render(T state);

  /**
   * Fire-and-forget on the worker: no generation check, no main-thread callback, and failures are
   * only logged.
   */
  final void background(VendorBluetooth.Call<Void> call, IBinder targetBinder) {
    worker.execute(() -> {
      try { call.run(targetBinder); }
      catch (RemoteException | RuntimeException e) { Log.w("CarHomeBluetooth", "Vendor service callback or cleanup failed", e); }
    });
  }

  final void refresh() {
    main.removeCallbacks(poll);
    // A read already in flight schedules the next poll itself when it completes, so overlapping
    // reads are skipped here.
    if (polling || binder == null) return;
    polling = true;
    submit(this::read, state -> {
      polling = false;
      render(state);
      main.postDelayed(poll, 900);
    }, () -> {
      polling = false;
      showUnavailable();
      main.postDelayed(poll, 1600);
    });
  }

  final boolean command(VendorBluetooth.Call<Void> call) { return command(call, () -> {}); }
  final boolean command(VendorBluetooth.Call<Void> call, Runnable failed) {
    // Returns false without calling failed when a command is still pending or no service is bound.
    if (acting || binder == null) return false;
    acting = true;
    submit(call, value -> { acting = false; refresh(); }, () -> {
      acting = false;
      failed.run();
      Toast.makeText(this, "蓝牙操作失败，请重试", Toast.LENGTH_SHORT).show();
      refresh();
    });
    return true;
  }

  // Results from an older binding generation are dropped.
  private <R> void submit(VendorBluetooth.Call<R> call, Consumer<R> success, Runnable failure) {
    IBinder target = binder;
    int stamp = generation;
    worker.execute(() -> {
      try {
        R result = call.run(target);
        // For example, work submitted at generation 3 whose result lands after onStop raised it to
        // 4 runs neither callback.
        main.post(() -> { if (stamp == generation) success.accept(result); });
      } catch (RemoteException | RuntimeException e) {
        Log.w("CarHomeBluetooth", "Vendor service request failed", e);
        main.post(() -> { if (stamp == generation) failure.run(); });
      }
    });
  }

  final int dp(int value) { return GlassUi.dp(this, value); }

  final LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  final void returnHome() {
    startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }

  final void openOriginal(String className) {
    try {
      startActivity(new Intent()
          .setClassName("com.autochips.bluetooth", "com.autochips.bluetooth." + className));
    } catch (ActivityNotFoundException | SecurityException e) {
      Toast.makeText(this, "原厂蓝牙应用不可用", Toast.LENGTH_SHORT).show();
    }
  }
}
