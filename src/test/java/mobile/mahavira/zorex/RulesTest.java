/*
 * Checks Main's private date helpers through Robolectric reflection, and Func's calendar
 * conversion against fixed cases. isMatchTime compares one date field with a pattern that is
 * either an exact number or a star followed by a cycle. splitDateCond breaks a condition string
 * into its parts.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The date rules that routines rest on. */
public class RulesTest extends Harness {

  /**
   * Both parameter types are given explicitly so that reflection finds the method taking an int
   * and a String.
   */
  private boolean isMatchTime (Main main, int current, String required) {
    return ReflectionHelpers.callInstanceMethod (main, "isMatchTime", ClassParameter.from (int.class, current),
        ClassParameter.from (String.class, required));
  }

  @Test
  public void matchTimeExactAndCycles () throws Exception {
    Main main = startMain ();
    assertEquals (true, isMatchTime (main, 5, "5"));
    assertEquals (false, isMatchTime (main, 5, "6"));
    // The cases fit a multiple test: 9 and 0 are multiples of 3 and 5, while 10 is not a multiple
    // of 3. A bare star with no number matches nothing.
    assertEquals (true, isMatchTime (main, 9, "*3"));
    assertEquals (false, isMatchTime (main, 10, "*3"));
    assertEquals (true, isMatchTime (main, 0, "*5"));
    assertEquals (false, isMatchTime (main, 5, "*"));
  }

  @Test
  public void splitDateCondition () throws Exception {
    Main main = startMain ();
    // "time-30" splits at the dash into two parts. A full date pattern splits at the slash, dash
    // and colon marks into six parts, and the stars are kept.
    assertArrayEquals (new String[] {"time", "30"},
        ReflectionHelpers.callInstanceMethod (main, "splitDateCond", ClassParameter.from (String.class, "time-30")));
    assertArrayEquals (new String[] {"1405", "*1", "25", "10", "*5", "00"},
        ReflectionHelpers.callInstanceMethod (main, "splitDateCond", ClassParameter.from (String.class, "1405/*1/25-10:*5:00")));
  }

  @Test
  public void solarHijriDates () {
    // The cases cover a first day of the year, a year ending on day 30 of month 12 and another
    // ending on day 29, a mid-year month start, and a date decades back.
    assertArrayEquals (new int[] {1405, 9, 25}, Func.convertCalendar (2026, 12, 16));
    assertArrayEquals (new int[] {1404, 1, 1}, Func.convertCalendar (2025, 3, 21));
    assertArrayEquals (new int[] {1403, 12, 30}, Func.convertCalendar (2025, 3, 20));
    assertArrayEquals (new int[] {1402, 12, 29}, Func.convertCalendar (2024, 3, 19));
    assertArrayEquals (new int[] {1404, 7, 1}, Func.convertCalendar (2025, 9, 23));
    assertArrayEquals (new int[] {1378, 10, 11}, Func.convertCalendar (2000, 1, 1));
  }
}
