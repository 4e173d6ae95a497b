/*
 * Seeds routines, programs and conditions into the cloud user's data before Main starts. Main's
 * loop on the hub's phone then fires them, and the tests check the commands the hub receives and
 * the rows left locally and in the cloud. routine builds a row that fires every second on every
 * week pattern unless a test overrides its fields. condition attaches value tests on a client.
 * goOffline stops the cloud so that results can come only from routines run on the phone, and the
 * tests that call it start the cloud again at their end.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Routines that Main's loop runs on the hub's phone. */
public class RoutineTest extends Harness {
  /**
   * Every date and time field holds the cycle "*1". RulesTest shows that a cycle pattern such as
   * *3 matches 9 and 0, so a cycle of 1 matches any value.
   */
  private static final String EVERY_SECOND = "*1/*1/*1-*1:*1:*1";

  /**
   * By default the routine sends no client command, runs no program and chains to no earlier
   * routine. Tests set their overrides on the returned object after it has been added to the
   * cloud's routin array.
   */
  private JSONObject routine (int kindex, int program_index, int program_status) throws Exception {
    JSONObject routine = new JSONObject ().put ("kindex", kindex).put ("program_index", program_index)
        .put ("program_status", program_status).put ("execute_program_index", 0).put ("server_index", 1)
        .put ("week", "*1").put ("cdate", EVERY_SECOND).put ("client_index", 0).put ("command", 0)
        .put ("last_routin_index", 0).put ("seconds", 0).put ("execute_date", "").put ("cond", new JSONArray ());
    synchronized (cloud) {
      cloud.user (MOBILE).getJSONArray ("routin").put (routine);
    }
    return routine;
  }

  private void program (int kindex, String name) throws Exception {
    synchronized (cloud) {
      cloud.user (MOBILE).getJSONArray ("program").put (new JSONObject ().put ("kindex", kindex).put ("name", name)
          .put ("status", 0).put ("execute_date", ""));
    }
  }

  /**
   * The condition is tied to its routine through routin_index, which is the routine's kindex.
   */
  private void condition (JSONObject routine, int kindex, int client_index, String cond, int value) throws Exception {
    routine.getJSONArray ("cond").put (new JSONObject ().put ("kindex", kindex).put ("routin_index", routine.getInt ("kindex"))
        .put ("client_index", client_index).put ("cond", cond).put ("value", value));
  }

  private Main startOnHub () throws Exception {
    pairHub ();
    Main main = startSignedIn ();
    waitFor (() -> Main.server_index == 1);
    return main;
  }

  /** The cloud goes away: routines keep running on the hub's phone and nothing syncs over them. */
  private void goOffline () throws Exception {
    // Waits until the internet flag reads false, then holds half a second more.
    cloud.stop ();
    waitFor (() -> !C.internet);
    Thread.sleep (500);
  }

  private int programStatus (int kindex) {
    TableMain db = db ();
    int status = db.searchProgram ("where (kindex='" + kindex + "')").get (0).status;
    db.close ();
    return status;
  }

  @Test
  public void timeRoutineSendsClientCommand () throws Exception {
    // At the first matching second, client 1 gets "1" on CH001. The cloud then records the
    // routine's execute_date and client 1's value of 1.
    routine (1, 1, 0).put ("client_index", 1).put ("command", 1);
    startOnHub ();
    waitFor (() -> hub.sentTo ("CH001").contains ("1"));
    waitFor (() -> cloudRow ("routin", 1).optString ("execute_date").length () > 0
        && cloudRow ("client", 1).optInt ("value") == 1);
  }

  @Test
  public void weekDayIsTheDayNotTheHour () throws Exception {
    Calendar now = Calendar.getInstance ();
    // Calendar numbers Sunday 1 to Saturday 7, so DAY_OF_WEEK % 7 + 1 maps Saturday to 1 and
    // Friday to 7. The hour is mapped the same way: on a Saturday at 15:00, today is 1 and by_hour
    // is 15 % 7 + 1 = 2.
    int today = now.get (Calendar.DAY_OF_WEEK) % 7 + 1;
    int by_hour = now.get (Calendar.HOUR_OF_DAY) % 7 + 1;
    // The second routine gets the hour-derived day, or the next day if that equals today, so it
    // would fire only if the week were compared against the hour. In the example above, other is
    // 2.
    int other = by_hour != today ? by_hour : today % 7 + 1;
    routine (1, 1, 0).put ("client_index", 1).put ("command", 1).put ("week", String.valueOf (today));
    routine (2, 1, 0).put ("execute_program_index", 1).put ("command", 1).put ("week", String.valueOf (other));
    startOnHub ();
    waitFor (() -> hub.sentTo ("CH001").contains ("1"));
    // Program 1 stays at 0 because the routine keyed to the other day never fired.
    assertEquals (0, programStatus (1));
  }

  @Test
  public void programStatusRoutineThenChainedRoutineOffline () throws Exception {
    // Night on: routine 2 turns it off again, and two seconds later routine 1 turns the lamp on
    routine (1, 1, 0).put ("last_routin_index", 2).put ("seconds", 2).put ("client_index", 1).put ("command", 1);
    routine (2, 1, 1).put ("execute_program_index", 1).put ("command", 0);
    startOnHub ();
    Board board = (Board) host.top ();
    BoardChild page = page (board);
    // Going offline before the touch means that both routines in the chain run on the phone alone.
    goOffline ();
    page.doTouch (4);
    waitFor (() -> programStatus (1) == 0 && hub.sentTo ("CH001").contains ("1"));
    TableMain db = db ();
    // Night's button ends "up" because routine 2 set its program back to 0.
    assertEquals ("up", db.searchButton ("where (kindex='4')").get (0).value);
    db.close ();
    cloud.start ();
  }

  @Test
  public void valueConditionRaisesAlarmUntilEnded () throws Exception {
    JSONObject alarm = routine (1, 1, 0);
    condition (alarm, 1, 2, ">", 30);
    startOnHub ();
    TableMain db = db ();
    // The first condition check stores client 2's current value of 22 before the raised report
    // arrives.
    waitFor (() -> db.searchRoutinCond ("").get (0).client_value == 22);
    hub.reports.add ("1-sensor-CH002-90");
    // The report of 90 satisfies the condition, and an Alarm opens naming Night and ringing bell1.
    waitFor (() -> host.top () instanceof Alarm);
    assertEquals ("Night", text (host.top (), R.id.txt_pm));
    assertTrue (host.played (R.raw.bell1));
    Alarm shown = (Alarm) host.top ();
    // another screen covers the alarm for a moment: the bell rings on after it
    host.launch (android.app.Activity.class, new android.content.Intent ());
    host.top ().finish ();
    host.pump ();
    // reduce keeps the last bell1 player that was created, which must still be playing after the
    // covering screen closes.
    assertTrue (host.sounds.stream ().filter (p -> org.robolectric.Shadows.shadowOf (p).getSourceResId () == R.raw.bell1)
        .reduce ((a, b) -> b).get ().isPlaying ());
    // A second session from a separate check lets end_alarm be pushed from another sign-in, and
    // that push closes the shown alarm.
    int other = cloud.answer (new JSONObject ().put ("action", "check").put ("mobile", MOBILE).put ("password", PASSWORD)
        .put ("session", 0)).getInt ("session");
    cloud.answer (new JSONObject ().put ("action", "push").put ("mobile", MOBILE).put ("password", PASSWORD)
        .put ("session", other).put ("data", "end_alarm"));
    waitFor (shown::isDestroyed);
    db.close ();
  }

  @Test
  public void conditionOperatorEdges () throws Exception {
    // Client 2's value moves from 22 to 25 to 20 as the reports of 80 and 75 arrive. For ==, >=,
    // >, <= and < the thresholds sit on those values: 25 matches ==25 and >=25 but not >25, and 20
    // matches <=20 but not <20.
    String[] conds = {"==", "==", "!=", "!=", ">=", ">", "<=", "<"};
    int[] values = {25, 26, 22, 24, 25, 25, 20, 20};
    boolean[] runs = {true, false, true, false, true, false, true, false};
    for (int i = 0; i < conds.length; i++) {
      program (10 + i, "P" + i);
      JSONObject routine = routine (10 + i, 1, 0).put ("execute_program_index", 10 + i).put ("command", 1);
      condition (routine, 10 + i, 2, conds[i], values[i]);
    }
    startOnHub ();
    TableMain db = db ();
    // All eight conditions must hold 22 before going offline, so the synced rows are in place
    // before the cloud stops.
    waitFor (() -> db.searchRoutinCond ("where (client_value='22')").size () == conds.length);
    goOffline ();
    hub.reports.add ("1-sensor-CH002-80");
    waitFor (() -> db.searchRoutinCond ("where (client_value='25')").size () == conds.length);
    hub.reports.add ("1-sensor-CH002-75");
    waitFor (() -> db.searchRoutinCond ("where (client_value='20')").size () == conds.length);
    for (int i = 0; i < conds.length; i++) {
      // The message joins operator and value, for example ">25", to name the failing case.
      assertEquals (conds[i] + values[i], runs[i] ? 1 : 0, programStatus (10 + i));
    }
    db.close ();
    cloud.start ();
  }

  @Test
  public void whenRequestGetsSecondsToRun () throws Exception {
    // The fixed date lies long in the past, so the time match never fires and only the when
    // request can start client 5's command.
    routine (1, 1, 0).put ("client_index", 5).put ("command", 1).put ("cdate", "1300/01/01-00:00:00");
    startOnHub ();
    TableMain db = db ();
    // The routine must be synced locally before the when report arrives.
    waitFor (() -> db.searchRoutin ("").size () == 1);
    db.close ();
    hub.reports.add ("1-when-CH005");
    // The hub must answer CH005 with "1-0" and must not send back its own "1-when".
    waitFor (() -> hub.sentTo ("CH005").contains ("1-0"));
    assertFalse (hub.sentTo ("CH005").contains ("1-when"));
  }
}
