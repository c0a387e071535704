/*
 * Drives the age gate through Robolectric. Each test either launches from the manifest's launcher
 * intent, which must finish the launcher activity and start GateActivity, or starts GateActivity
 * directly. It then clicks a button and checks the stored confirmation and the next started
 * activity. The tests read the confirmation straight from the private preference file
 * "dalretor_gate", which holds a flag, a policy version and a timestamp. AgeGate.isConfirmed is
 * expected to count a confirmation only when the stored policy version matches POLICY_VERSION.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the 18+ gate. */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

  /**
   * Context shared by the helper and every test, both for AgeGate calls and for reading the gate's
   * preference file.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Launches as a new, unconfirmed user would. The launcher activity must finish itself, and its
   * next started intent must name GateActivity, which is then built from that same intent so it
   * sees what the launcher passed on.
   */
  private GateActivity gateFromLaunch() throws Exception {
    Activity main = Phone.launch().get();
    assertTrue(main.isFinishing());
    Intent gate = shadowOf(main).getNextStartedActivity();
    assertEquals(GateActivity.class.getName(), gate.getComponent().getClassName());
    return (GateActivity) Phone.start(gate).get();
  }

  @Test
  public void newUserConfirmsAndReachesTheApp() throws Exception {
    GateActivity gate = gateFromLaunch();
    gate.findViewById(R.id.gate_confirm).performClick();

    // Reads the file and keys directly rather than through AgeGate, so renaming them breaks this
    // test. The timestamp must be positive, which shows that confirm wrote a time instead of
    // leaving the default 0.
    SharedPreferences p = app.getSharedPreferences("dalretor_gate", Context.MODE_PRIVATE);
    assertTrue(p.getBoolean("gate_confirmed", false));
    assertEquals(AgeGate.POLICY_VERSION, p.getInt("gate_policy_version", 0));
    assertTrue(p.getLong("gate_confirmed_at", 0) > 0);
    assertTrue(gate.isFinishing());
    assertEquals(MainActivity.class.getName(),
        shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void leaveClosesTheTask() throws Exception {
    GateActivity gate = gateFromLaunch();
    gate.findViewById(R.id.gate_leave).performClick();
    assertTrue(gate.isFinishing());
    assertFalse(AgeGate.isConfirmed(app));
    // A null next activity shows that Leave started nothing, so the task ends with the gate.
    assertNull(shadowOf(gate).getNextStartedActivity());
  }

  @Test
  public void confirmedUserPassesStraightThrough() throws Exception {
    AgeGate.confirm(app);
    GateActivity gate = (GateActivity) Phone.start(new Intent(app, GateActivity.class)).get();
    // A missing confirm button means the gate never showed its layout and redirected at once.
    assertNull(gate.findViewById(R.id.gate_confirm));
    assertTrue(gate.isFinishing());
    assertEquals(MainActivity.class.getName(),
        shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void resetOrAnOlderPolicyAsksAgain() {
    AgeGate.confirm(app);
    assertTrue(AgeGate.isConfirmed(app));
    // Storing one below POLICY_VERSION mimics a confirmation given under an older policy. For
    // example, with POLICY_VERSION 3 the stored 2 must no longer count.
    app.getSharedPreferences("dalretor_gate", Context.MODE_PRIVATE).edit()
        .putInt("gate_policy_version", AgeGate.POLICY_VERSION - 1).apply();
    assertFalse(AgeGate.isConfirmed(app));

    AgeGate.confirm(app);
    // reset must undo a current confirmation, not only a stale one.
    AgeGate.reset(app);
    assertFalse(AgeGate.isConfirmed(app));
  }
}
