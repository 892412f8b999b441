/*
 * Supplies ProjectionActivity as the answer to the projectionActivity hook of its
 * ProjectionApplication base.
 */
package local.codex.carlauncher;

import android.app.Activity;

import local.codex.carlifeprobe.ProjectionApplication;

public final class CarHomeApplication extends ProjectionApplication {
  @Override protected Class<? extends Activity> projectionActivity() {
    return ProjectionActivity.class;
  }
}
