/*
 * Plain data holder for one board tile row, which BoardChild reads; fields default to empty
 * strings and zeros.
 */
package mobile.mahavira.zorex;

//button data
class Button {

    String name = "";
    String value = "";
    String im = "";
    int kindex = 0;
    int icon = 0;
    int color = 0;
    int client_index = 0;
    int program_index = 0;
    int command_down = 0;
    int command_up = 0;
    int kind = 0;
    int page_index = 0;
    int mobile_position = 0;
    int desktop_position = 0;
}
