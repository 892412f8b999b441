/*
 * Goes fullscreen and builds the page that holds the status TextView it receives: a centred glass
 * card with a blue icon, a large title, the restyled status text and a button that opens the home
 * screen. Layout sizes are in dp through GlassUi.dp, so the card keeps its proportions across
 * screen densities.
 */
package local.codex.carlauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.codex.carlifeprobe.MainActivity;
import local.codex.carlifeprobe.R;

public final class ProjectionActivity extends MainActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Runs after super.onCreate, so the inherited setup is complete before fullscreen is
		// applied.
		GlassUi.fullscreen(this);
	}

	@Override
	protected View createStatusContainer(TextView status) {
		FrameLayout page = new FrameLayout(this);
		page.setBackground(GlassUi.background(this));
		LinearLayout wrap = GlassUi.column(this);
		// Wide side padding keeps the card inset from the screen edges on landscape displays.
		wrap.setPadding(GlassUi.dp(this, 84), GlassUi.dp(this, 48), GlassUi.dp(this, 84), GlassUi.dp(this, 48));
		wrap.setGravity(Gravity.CENTER);
		LinearLayout card = GlassUi.column(this);
		card.setGravity(Gravity.CENTER);
		card.setPadding(GlassUi.dp(this, 36), GlassUi.dp(this, 30), GlassUi.dp(this, 36), GlassUi.dp(this, 30));
		GlassUi.card(card, GlassUi.MAIN_SURFACE);
		card.addView(GlassUi.icon(this, R.drawable.ic_lg_carlife, GlassUi.BLUE), new LinearLayout.LayoutParams(GlassUi.dp(this, 72), GlassUi.dp(this, 72)));
		TextView title = GlassUi.text(this, "CarLife", 42, GlassUi.INK, true);
		title.setGravity(Gravity.CENTER);
		card.addView(title);
		// The status view belongs to the caller, so only its look and line limits change here;
		// three wrapped lines keep long messages from pushing the button off the card.
		status.setTextColor(GlassUi.MUTED);
		status.setTextSize(22);
		status.setSingleLine(false);
		status.setMaxLines(3);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
		statusParams.setMargins(0, GlassUi.dp(this, 14), 0, GlassUi.dp(this, 26));
		card.addView(status, statusParams);
		// Opens HomeActivity with a plain intent; this activity is not finished by the button.
		card.addView(GlassUi.returnHome(this, () -> startActivity(new Intent(this, HomeActivity.class))), new LinearLayout.LayoutParams(GlassUi.dp(this, 208), GlassUi.dp(this, 56)));
		wrap.addView(card, new LinearLayout.LayoutParams(-1, -1));
		page.addView(wrap, new FrameLayout.LayoutParams(-1, -1));
		return page;
	}
}
