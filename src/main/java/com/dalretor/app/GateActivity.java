package com.dalretor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Pre-content 18+ confirmation, shown before MainActivity until the user
 * confirms.
 */
public class GateActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A confirmed user goes straight on without any layout being set.
    if (AgeGate.isConfirmed(this)) {
      goToApp();
      return;
    }
    setContentView(R.layout.activity_gate);

    findViewById(R.id.gate_confirm).setOnClickListener(v -> {
      AgeGate.confirm(this);
      goToApp();
    });

    // Leaving exits the app: finishAffinity tears down the whole task.
    findViewById(R.id.gate_leave).setOnClickListener(v -> finishAffinity());
  }

  /**
   * finish() drops the gate from the back stack, so Back in MainActivity never returns here.
   */
  private void goToApp() {
    startActivity(new Intent(this, MainActivity.class));
    finish();
    // No transition animation.
    overridePendingTransition(0, 0);
  }
}
