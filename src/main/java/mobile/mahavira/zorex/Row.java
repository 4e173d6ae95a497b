/*
 * Row for RowSet, which hides empty text, a null icon and a zero drawable.
 */
package mobile.mahavira.zorex;

import android.graphics.Bitmap;

class Row {
  String name = "";
  String value = "";
  Bitmap icon = null;
  int kindex = 0;
  int drawable = 0;
}
