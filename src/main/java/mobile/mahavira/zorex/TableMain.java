/*
 * Stores buttons, clients, client kinds and codes, pages, programs, routines and their conditions,
 * servers and icons in one SQLite database, one table per type. Callers create the helper and call
 * open, which caches a write handle and a read handle. Each add method inserts one model object
 * through ContentValues. Each search method runs a select with a where suffix written by the
 * caller and maps every row, by column position, into a new model object. close releases both
 * handles. A schema version change drops every table and recreates it empty.
 */
package mobile.mahavira.zorex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class TableMain extends SQLiteOpenHelper {

    /**
     * The file name and version go to SQLiteOpenHelper. It calls onCreate when the file has no
     * schema yet and onUpgrade when the stored version is lower than this one.
     */
    private static final String DATABASE_NAME = "main";
    /**
     * Raising this number makes every existing install run onUpgrade, which here drops all ten
     * tables. Moving from 16 to 17, for example, empties the client list on the next open.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * Both handles are null until open succeeds, and every query and insert goes through them, so
     * open must be called before any other method.
     */
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;

    /**
     * Table names are private except table_client, which State passes to dbCount.
     */
    private static final String table_button = "button";
    /**
     * Column constants are shared across tables: each is declared once, beside the first table that
     * uses it. Changing one string renames that column in every table that uses the constant.
     */
    final static String column_kindex = "kindex";
    final static String column_name = "name";
    final static String column_value = "value";
    final static String column_icon = "icon";
    final static String column_color = "color";
    final static String column_client_index = "client_index";
    final static String column_program_index = "program_index";
    final static String column_command_down = "command_down";
    final static String column_command_up = "command_up";
    final static String column_kind = "kind";
    final static String column_page_index = "page_index";
    final static String column_mobile_position = "mobile_position";
    final static String column_desktop_position = "desktop_position";
    final static String column_im = "im";


    static final String table_client = "client";
    final static String column_max_value = "max_value";
    final static String column_serial = "serial";
    final static String column_channel = "channel";
    final static String column_cdate = "cdate";
    final static String column_server_index = "server_index";
    final static String column_state = "state";
    final static String column_sensor = "sensor";
    final static String column_connection_count = "connection_count";
    final static String column_button_index = "button_index";
    final static String column_button_index_dbl = "button_index_dbl";
    final static String column_button_index_press = "button_index_press";
    /**
     * Declared as a double column, so it gets real affinity in SQLite. searchClient reads it with
     * getDouble, and State compares it against millisecond times.
     */
    final static String column_state_cdate = "state_cdate";

    private static final String table_client_kind = "client_kind";
    final static String column_title = "title";
    final static String column_unit = "unit";
    final static String column_min = "min";
    final static String column_max = "max";
    final static String column_priod = "priod";

    private static final String table_client_code = "client_code";
    final static String column_command = "command";
    final static String column_client_kind = "client_kind";
    final static String column_client_code = "client_code";

    private static final String table_page = "page";

    private static final String table_program = "program";
    final static String column_execute_date = "execute_date";
    final static String column_status = "status";

    private static final String table_routin = "routin";

    final static String column_week = "week";
    final static String column_last_routin_index = "last_routin_index";
    final static String column_seconds = "seconds";
    final static String column_program_status = "program_status";
    final static String column_next_execute_date = "next_execute_date";
    final static String column_execute_program_index = "execute_program_index";

    private static final String table_routin_cond = "routin_cond";
    final static String column_cond = "cond";
    final static String column_routin_index = "routin_index";
    final static String column_client_value = "client_value";

    private static final String table_server = "server";

    private static final String table_icon = "icon";


    /**
     * Constructing the helper opens nothing; the file is opened, or created, on the first
     * getWritableDatabase call in open.
     */
    TableMain(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first created, and again from re_create. In tables that
        // declare kindex as integer primary key, kindex is an alias of the row id, so inserting a
        // kindex that already exists fails. client_kind, client_code and icon declare kindex as a
        // plain integer and accept duplicates. A null string in a column marked text not null
        // makes that insert fail.
        db.execSQL("create table " + table_button + " (" + column_kindex + " integer primary key, "
                + column_name + " text not null, "
                + column_im + " text not null, "
                + column_value + " text not null, "
                + column_icon + " integer, "
                + column_color + " integer, "
                + column_client_index + " integer, "
                + column_program_index + " integer, "
                + column_command_down + " integer, "
                + column_command_up + " integer, "
                + column_kind + " integer, "
                + column_page_index + " integer, "
                + column_mobile_position + " integer, "
                + column_desktop_position + " integer);");

        // server_index has integer affinity, so when callers compare it against quoted values such
        // as '0', SQLite converts numeric-looking text to a number before comparing. cdate stays
        // text, while state_cdate is a double.
        db.execSQL("create table " + table_client + " (" + column_kindex + " integer primary key, "
                + column_max_value + " integer, "
                + column_cdate + " text not null, "
                + column_serial + " text not null, "
                + column_channel + " text not null, "
                + column_name + " text not null, "
                + column_server_index + " integer, "
                + column_kind + " integer, "
                + column_value + " integer, "
                + column_state + " integer, "
                + column_sensor + " integer, "
                + column_connection_count + " integer, "
                + column_button_index + " integer, "
                + column_button_index_dbl + " integer, "
                + column_button_index_press + " integer, "
                + column_state_cdate + " double);");

        // No primary key here, so adding the same kindex twice stores two rows, and
        // searchClientKind then returns both.
        db.execSQL("create table " + table_client_kind + " (" + column_kindex + " integer, "
                + column_title + " text not null, "
                + column_unit + " text not null, "
                + column_min + " integer, "
                + column_max + " integer, "
                + column_priod + " integer, "
                + column_sensor + " integer);");

        db.execSQL("create table " + table_client_code + " (" + column_kindex + " integer, "
                + column_title + " text not null, "
                + column_command + " text not null, "
                + column_client_kind + " integer, "
                + column_client_code + " integer);");

        db.execSQL("create table " + table_page + " (" + column_kindex + " integer primary key, "
                + column_name + " text not null, "
                + column_im + " text not null, "
                + column_color + " integer, "
                + column_icon + " integer);");

        db.execSQL("create table " + table_program + " (" + column_kindex + " integer primary key, "
                + column_execute_date + " text not null, "
                + column_name + " text not null, "
                + column_status + " integer);");

        // Keeps execute_date as text and next_execute_date as real; searchRoutin reads the latter
        // with getDouble.
        db.execSQL("create table " + table_routin + " (" + column_kindex + " integer primary key, "
                + column_execute_program_index + " integer, "
                + column_week + " text not null, "
                + column_cdate + " text not null, "
                + column_execute_date + " text not null, "
                + column_program_index + " integer, "
                + column_client_index + " integer, "
                + column_last_routin_index + " integer, "
                + column_command + " integer, "
                + column_seconds + " integer, "
                + column_program_status + " integer, "
                + column_server_index + " integer, "
                + column_next_execute_date + " real);");

        db.execSQL("create table " + table_routin_cond + " (" + column_kindex + " integer primary key, "
                + column_cond + " text not null, "
                + column_routin_index + " integer, "
                + column_client_index + " integer, "
                + column_value + " integer, "
                + column_client_value + " integer);");

        db.execSQL("create table " + table_server + " (" + column_kindex + " integer primary key, "
                + column_name + " text not null, "
                + column_cdate + " text not null, "
                + column_serial + " text not null, "
                + column_channel + " text not null, "
                + column_kind + " integer);");

        db.execSQL("create table " + table_icon + " (" + column_kindex + " integer, "
                + column_name + " text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers: an upgrade from any older version rebuilds the whole
        // schema, and no data is migrated.
        re_create(db);
    }

    private void re_create(SQLiteDatabase db) {
        // Each drop uses if exists, so the rebuild still works when an older schema never had that
        // table. onCreate runs only after all ten tables are gone, because create table fails on a
        // name that still exists.
        db.execSQL("drop table if exists " + table_button);
        db.execSQL("drop table if exists " + table_client);
        db.execSQL("drop table if exists " + table_client_kind);
        db.execSQL("drop table if exists " + table_client_code);
        db.execSQL("drop table if exists " + table_page);
        db.execSQL("drop table if exists " + table_program);
        db.execSQL("drop table if exists " + table_routin);
        db.execSQL("drop table if exists " + table_routin_cond);
        db.execSQL("drop table if exists " + table_server);
        db.execSQL("drop table if exists " + table_icon);

        onCreate(db);
    }

    /**
     * Opens the write handle first. SQLiteOpenHelper then hands back its cached open database from
     * getReadableDatabase, so both fields normally point to one object. A failure is only logged
     * and the fields stay null. After that, search methods log and return empty lists, while
     * dbCount, runSql and the add methods throw a NullPointerException.
     */
    public void open() {
        try {
            writeDb = getWritableDatabase();
            readDb = getReadableDatabase();
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
    }

    @Override
    public void close() {
        // Closes both handles. Any exception, such as a null handle after a failed open, is logged
        // and not rethrown, and a failure on the first handle skips closing the second.
        try {
            writeDb.close();
            readDb.close();
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
    }

    void runSql(String sql) {
        // Runs one statement that returns no rows on the write handle. SQL errors are not caught
        // here and reach the caller.
        writeDb.execSQL(sql);
    }

    int dbCount(String table, String where) {
        // The where argument is appended after a single space, so it must carry its own where
        // keyword, or be empty to count the whole table. For example, dbCount(table_client, "where
        // (state='1')") returns the number of clients with state 1. Errors are not caught here.
        Cursor cursor = readDb.rawQuery("select " + column_kindex + " from " + table + " " + where, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // region button

    void addButton(Button button) {
        // Copies each button field into ContentValues under the shared column names; key order
        // does not matter. insert returns the new row id, or -1 when the row is rejected, such as
        // for a duplicate kindex or a null in a text not null column. The result is ignored, so
        // such a rejection passes silently.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, button.kindex);
        contentValues.put(column_name, button.name);
        contentValues.put(column_value, button.value);
        contentValues.put(column_icon, button.icon);
        contentValues.put(column_color, button.color);
        contentValues.put(column_client_index, button.client_index);
        contentValues.put(column_program_index, button.program_index);
        contentValues.put(column_command_down, button.command_down);
        contentValues.put(column_command_up, button.command_up);
        contentValues.put(column_kind, button.kind);
        contentValues.put(column_page_index, button.page_index);
        contentValues.put(column_mobile_position, button.mobile_position);
        contentValues.put(column_desktop_position, button.desktop_position);
        contentValues.put(column_im, button.im);

        writeDb.insert(table_button, null, contentValues);
    }

    List<Button> searchButton(String where) {
        List<Button> buttons = new ArrayList<>();
        try {
            // The select list fixes the cursor positions read below: kindex is 0, name 1, and so
            // on up to im at 13, an order that differs from the table's. Adding a column means
            // adding it here and reading it at its new position. An empty where returns every
            // button. A where that fails to parse is caught and logged, and an empty list is
            // returned.
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_name + ", "
                    + column_value + ", "
                    + column_icon + ", "
                    + column_color + ", "
                    + column_client_index + ", "
                    + column_program_index + ", "
                    + column_command_down + ", "
                    + column_command_up + ", "
                    + column_kind + ", "
                    + column_page_index + ", "
                    + column_mobile_position + ", "
                    + column_desktop_position + ", "
                    + column_im
                    + " from " + table_button
                    + " " + where, null);

            // moveToFirst is false on an empty result, so the do-while never reads a row that
            // isn't there.
            if (cursor.moveToFirst()) {
                do {
                    Button button = new Button();

                    button.kindex = cursor.getInt(0);
                    button.name = cursor.getString(1);
                    button.value = cursor.getString(2);
                    button.icon = cursor.getInt(3);
                    button.color = cursor.getInt(4);
                    button.client_index = cursor.getInt(5);
                    button.program_index = cursor.getInt(6);
                    button.command_down = cursor.getInt(7);
                    button.command_up = cursor.getInt(8);
                    button.kind = cursor.getInt(9);
                    button.page_index = cursor.getInt(10);
                    button.mobile_position = cursor.getInt(11);
                    button.desktop_position = cursor.getInt(12);
                    button.im = cursor.getString(13);

                    buttons.add(button);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return buttons;
    }// endregion button

    // region client

    void addClient(Client client) {
        // Writes state_cdate exactly as given. State's poll thread treats a client whose
        // state_cdate is later than its last check as a change, so a row stamped with the current
        // millisecond time makes an open list redraw. A duplicate kindex makes insert return -1
        // without an error.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, client.kindex);
        contentValues.put(column_max_value, client.max_value);
        contentValues.put(column_serial, client.serial);
        contentValues.put(column_channel, client.channel);
        contentValues.put(column_name, client.name);
        contentValues.put(column_server_index, client.server_index);
        contentValues.put(column_kind, client.kind);
        contentValues.put(column_value, client.value);
        contentValues.put(column_state, client.state);
        contentValues.put(column_sensor, client.sensor);
        contentValues.put(column_connection_count, client.connection_count);
        contentValues.put(column_button_index, client.button_index);
        contentValues.put(column_button_index_dbl, client.button_index_dbl);
        contentValues.put(column_button_index_press, client.button_index_press);
        contentValues.put(column_state_cdate, client.state_cdate);
        contentValues.put(column_cdate, client.cdate);

        writeDb.insert(table_client, null, contentValues);
    }

    /**
     * Reads serial at position 2 and cdate at 3, the reverse of the table's declared order, and
     * reads state_cdate at 15 as a double. Any change to the select list must move these indexes
     * with it. The where may also carry an order by clause, as State's list query does, since it
     * is appended as written.
     */
    List<Client> searchClient(String where) {
        List<Client> clients = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ","
                    + column_max_value + ","
                    + column_serial + ", "
                    + column_cdate + ", "
                    + column_channel + ","
                    + column_name + ", "
                    + column_server_index + ", "
                    + column_kind + ", "
                    + column_value + ", "
                    + column_state + ", "
                    + column_sensor + ", "
                    + column_connection_count + ", "
                    + column_button_index + ", "
                    + column_button_index_dbl + ", "
                    + column_button_index_press + ", "
                    + column_state_cdate + " from " + table_client
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Client client = new Client();

                    client.kindex = cursor.getInt(0);
                    client.max_value = cursor.getInt(1);
                    client.serial = cursor.getString(2);
                    client.cdate = cursor.getString(3);
                    client.channel = cursor.getString(4);
                    client.name = cursor.getString(5);
                    client.server_index = cursor.getInt(6);
                    client.kind = cursor.getInt(7);
                    client.value = cursor.getInt(8);
                    client.state = cursor.getInt(9);
                    client.sensor = cursor.getInt(10);
                    client.connection_count = cursor.getInt(11);
                    client.button_index = cursor.getInt(12);
                    client.button_index_dbl = cursor.getInt(13);
                    client.button_index_press = cursor.getInt(14);
                    client.state_cdate = cursor.getDouble(15);

                    clients.add(client);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return clients;
    }// endregion client

    // region client code

    void addClientCode(ClientCode client_code) {
        // client_code has no primary key, so repeating a kindex adds a second row instead of
        // failing. A null title or command is still rejected, because both columns are text not
        // null.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, client_code.kindex);
        contentValues.put(column_title, client_code.title);
        contentValues.put(column_command, client_code.command);
        contentValues.put(column_client_code, client_code.client_code);
        contentValues.put(column_client_kind, client_code.client_kind);

        writeDb.insert(table_client_code, null, contentValues);
    }

    /**
     * Positions read below: kindex 0, title 1, command 2, client_code 3, client_kind 4. This
     * differs from the table, where client_kind comes before client_code.
     */
    List<ClientCode> searchClientCode(String where) {
        List<ClientCode> client_codes = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_title + ", "
                    + column_command + ", "
                    + column_client_code + ", "
                    + column_client_kind + " from " + table_client_code
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    ClientCode client_code = new ClientCode();

                    client_code.kindex = cursor.getInt(0);
                    client_code.title = cursor.getString(1);
                    client_code.command = cursor.getString(2);
                    client_code.client_code = cursor.getInt(3);
                    client_code.client_kind = cursor.getInt(4);

                    client_codes.add(client_code);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return client_codes;
    }// endregion client code

    // region client kind

    void addClientKind(ClientKind client_kind) {
        // Stores min, max, priod and sensor as integers. The table has no key, so a repeated
        // kindex yields two rows that later searches both return.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, client_kind.kindex);
        contentValues.put(column_title, client_kind.title);
        contentValues.put(column_unit, client_kind.unit);
        contentValues.put(column_min, client_kind.min);
        contentValues.put(column_max, client_kind.max);
        contentValues.put(column_priod, client_kind.priod);
        contentValues.put(column_sensor, client_kind.sensor);

        writeDb.insert(table_client_kind, null, contentValues);
    }

    /**
     * Positions read below follow the table's own order, kindex 0 through sensor 6. A failing
     * query is logged, and the method returns whatever was collected, which is empty in that case.
     */
    List<ClientKind> searchClientKind(String where) {
        List<ClientKind> client_kinds = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_title + ", "
                    + column_unit + ", "
                    + column_min + ", "
                    + column_max + ", "
                    + column_priod + ", "
                    + column_sensor + " from " + table_client_kind
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    ClientKind client_kind = new ClientKind();

                    client_kind.kindex = cursor.getInt(0);
                    client_kind.title = cursor.getString(1);
                    client_kind.unit = cursor.getString(2);
                    client_kind.min = cursor.getInt(3);
                    client_kind.max = cursor.getInt(4);
                    client_kind.priod = cursor.getInt(5);
                    client_kind.sensor = cursor.getInt(6);

                    client_kinds.add(client_kind);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return client_kinds;
    }// endregion client kind

    // region page

    void addPage(Page page) {
        // page has kindex as primary key, so a repeated kindex makes insert return -1 and the call
        // returns without an error. name and im must not be null.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, page.kindex);
        contentValues.put(column_name, page.name);
        contentValues.put(column_color, page.color);
        contentValues.put(column_icon, page.icon);
        contentValues.put(column_im, page.im);

        writeDb.insert(table_page, null, contentValues);
    }

    /**
     * Reads im at position 2, ahead of color at 3 and icon at 4, matching the select list rather
     * than the insert order.
     */
    List<Page> searchPage(String where) {
        List<Page> pages = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ","
                    + column_name + ", "
                    + column_im + ", "
                    + column_color + ", "
                    + column_icon + " from " + table_page
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Page page = new Page();

                    page.kindex = cursor.getInt(0);
                    page.name = cursor.getString(1);
                    page.im = cursor.getString(2);
                    page.color = cursor.getInt(3);
                    page.icon = cursor.getInt(4);

                    pages.add(page);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return pages;
    }// endregion page

    // region program

    void addProgram(Program program) {
        // execute_date is stored as text and status as an integer. A duplicate kindex or a null
        // text value makes the insert fail silently.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, program.kindex);
        contentValues.put(column_execute_date, program.execute_date);
        contentValues.put(column_name, program.name);
        contentValues.put(column_status, program.status);

        writeDb.insert(table_program, null, contentValues);
    }

    /**
     * Positions read below: kindex 0, execute_date 1, name 2, status 3. An empty where returns
     * every program in the table's natural order.
     */
    List<Program> searchProgram(String where) {
        List<Program> programs = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_execute_date + ", "
                    + column_name + ", "
                    + column_status + " from " + table_program
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Program program = new Program();

                    program.kindex = cursor.getInt(0);
                    program.execute_date = cursor.getString(1);
                    program.name = cursor.getString(2);
                    program.status = cursor.getInt(3);

                    programs.add(program);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return programs;
    }// endregion program

    // region routin

    void addRoutin(Routin routin) {
        // Writes thirteen columns. week, cdate and execute_date are text not null, so a null in
        // any of them rejects the whole row. next_execute_date is stored as real.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, routin.kindex);
        contentValues.put(column_week, routin.week);
        contentValues.put(column_cdate, routin.cdate);
        contentValues.put(column_execute_date, routin.execute_date);
        contentValues.put(column_program_index, routin.program_index);
        contentValues.put(column_client_index, routin.client_index);
        contentValues.put(column_last_routin_index, routin.last_routin_index);
        contentValues.put(column_command, routin.command);
        contentValues.put(column_seconds, routin.seconds);
        contentValues.put(column_program_status, routin.program_status);
        contentValues.put(column_server_index, routin.server_index);
        contentValues.put(column_next_execute_date, routin.next_execute_date);
        contentValues.put(column_execute_program_index, routin.execute_program_index);

        writeDb.insert(table_routin, null, contentValues);
    }

    /**
     * Reads execute_program_index at position 1, although the insert lists it last, and
     * next_execute_date at 12 as a double. Positions must stay in step with the select list.
     */
    List<Routin> searchRoutin(String where) {
        List<Routin> routins = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_execute_program_index + ", "
                    + column_week + ", "
                    + column_cdate + ", "
                    + column_execute_date + ", "
                    + column_program_index + ", "
                    + column_client_index + ", "
                    + column_last_routin_index + ", "
                    + column_command + ", "
                    + column_seconds + ", "
                    + column_program_status + ", "
                    + column_server_index + ", "
                    + column_next_execute_date + " from " + table_routin + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Routin routin = new Routin();

                    routin.kindex = cursor.getInt(0);
                    routin.execute_program_index = cursor.getInt(1);
                    routin.week = cursor.getString(2);
                    routin.cdate = cursor.getString(3);
                    routin.execute_date = cursor.getString(4);
                    routin.program_index = cursor.getInt(5);
                    routin.client_index = cursor.getInt(6);
                    routin.last_routin_index = cursor.getInt(7);
                    routin.command = cursor.getInt(8);
                    routin.seconds = cursor.getInt(9);
                    routin.program_status = cursor.getInt(10);
                    routin.server_index = cursor.getInt(11);
                    routin.next_execute_date = cursor.getDouble(12);

                    routins.add(routin);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return routins;
    }// endregion routin

    // region routin cond

    void addRoutinCond(RoutinCond rutin_cond) {
        // Writes routin_index along with the other five columns. A duplicate kindex or a null cond
        // makes the insert fail silently.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, rutin_cond.kindex);
        contentValues.put(column_client_value, rutin_cond.client_value);
        contentValues.put(column_cond, rutin_cond.cond);
        contentValues.put(column_routin_index, rutin_cond.routin_index);
        contentValues.put(column_client_index, rutin_cond.client_index);
        contentValues.put(column_value, rutin_cond.value);

        writeDb.insert(table_routin_cond, null, contentValues);
    }

    /**
     * The select leaves out routin_index, so each returned object keeps whatever routin_index a
     * new RoutinCond starts with. Filtering on routin_index in the where still works, since SQL
     * applies it before the rows are read.
     */
    List<RoutinCond> searchRoutinCond(String where) {
        List<RoutinCond> rutin_cond = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_value + ", "
                    + column_client_index + ", "
                    + column_cond + ", "
                    + column_client_value + " from " + table_routin_cond
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    RoutinCond dr = new RoutinCond();

                    dr.kindex = cursor.getInt(0);
                    dr.value = cursor.getInt(1);
                    dr.client_index = cursor.getInt(2);
                    dr.cond = cursor.getString(3);
                    dr.client_value = cursor.getInt(4);

                    rutin_cond.add(dr);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return rutin_cond;
    }// endregion routin cond

    // region server

    void addServer(Server server) {
        // Server rows have kindex as primary key. name, cdate, serial and channel are text not
        // null, so a null in any of them rejects the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put(column_kindex, server.kindex);
        contentValues.put(column_serial, server.serial);
        contentValues.put(column_channel, server.channel);
        contentValues.put(column_kind, server.kind);
        contentValues.put(column_name, server.name);
        contentValues.put(column_cdate, server.cdate);

        writeDb.insert(table_server, null, contentValues);
    }

    /**
     * Positions read below: kindex 0, name 1, cdate 2, serial 3, channel 4, kind 5.
     */
    List<Server> searchServer(String where) {
        List<Server> servers = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ", "
                    + column_name + ","
                    + column_cdate + ","
                    + column_serial + ", "
                    + column_channel + ", "
                    + column_kind + " from " + table_server
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Server server = new Server();

                    server.kindex = cursor.getInt(0);
                    server.name = cursor.getString(1);
                    server.cdate = cursor.getString(2);
                    server.serial = cursor.getString(3);
                    server.channel = cursor.getString(4);
                    server.kind = cursor.getInt(5);

                    servers.add(server);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return servers;
    }// endregion server

    // region icon

    void addIcon(Icon model) {
        // icon has no primary key, so repeating a kindex adds a second row. A null name is
        // rejected.
        ContentValues values = new ContentValues();
        values.put(column_kindex, model.kindex);
        values.put(column_name, model.name);
        writeDb.insert(table_icon, null, values);
    }

    /**
     * Reads kindex at 0 and name at 1. A failing query is logged, and an empty list is returned.
     */
    List<Icon> searchIcon(String where) {
        List<Icon> models = new ArrayList<>();
        try {
            Cursor cursor = readDb.rawQuery("select " + column_kindex + ","
                    + column_name + " from " + table_icon
                    + " " + where, null);

            if (cursor.moveToFirst()) {
                do {
                    Icon model = new Icon();

                    model.kindex = cursor.getInt(0);
                    model.name = cursor.getString(1);

                    models.add(model);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return models;
    }// endregion icon
}
