/*
 * Plain holder for one page's name, im, kindex, color and icon.
 */
package mobile.mahavira.zorex;

class Page {
  String name = "";
  String im = "";
  int kindex = 0;
  int color = 0;
  int icon = 0;
}
