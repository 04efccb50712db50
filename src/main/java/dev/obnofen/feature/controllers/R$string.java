/*
 * Maps the names of the controllers feature's text resources to the integer identifiers that
 * Android resource lookups accept. The class is abstract and holds only static constants, so
 * callers read its fields directly and never create an instance. Every field is a compile-time
 * constant, so javac copies its value into each class that uses it, and a changed value reaches
 * those classes only after they are recompiled.
 */
package dev.obnofen.feature.controllers;

public abstract class R$string {
    /**
     * Fields are declared in alphabetical order of name and their values rise in that same order,
     * but they skip numbers: 2131820704 is followed by 2131820707. Code must therefore never step
     * through a numeric range to reach a neighbouring entry.
     */
    public static final int controllers_adjust = 2131820703;
    public static final int controllers_analog_triggers = 2131820704;
    public static final int controllers_back = 2131820707;
    public static final int controllers_bluetooth = 2131820709;
    public static final int controllers_button_layout_menu = 2131820710;
    public static final int controllers_capability_scope = 2131820714;
    public static final int controllers_choose_game = 2131820716;
    public static final int controllers_choose_game_description = 2131820717;
    public static final int controllers_close = 2131820718;
    public static final int controllers_confirm_east_short = 2131820719;
    public static final int controllers_confirm_south_short = 2131820720;
    public static final int controllers_connected_count = 2131820721;
    public static final int controllers_connection = 2131820723;
    public static final int controllers_detected = 2131820724;
    public static final int controllers_game_input_scope = 2131820726;
    public static final int controllers_game_input_title = 2131820727;
    public static final int controllers_game_troubleshooting = 2131820728;
    public static final int controllers_last_input_empty = 2131820730;
    public static final int controllers_layout_east = 2131820732;
    public static final int controllers_layout_standard = 2131820733;
    public static final int controllers_loading_settings = 2131820734;
    public static final int controllers_none_description = 2131820736;
    public static final int controllers_not_connected = 2131820738;
    /**
     * Like every field here, this value only identifies a text, and the wording is read from the
     * resource table at run time, so changing the wording never touches this class.
     */
    public static final int controllers_not_reported = 2131820739;
    public static final int controllers_profiles = 2131820744;
    public static final int controllers_profiles_description = 2131820745;
    public static final int controllers_saving = 2131820747;
    public static final int controllers_select = 2131820748;
    public static final int controllers_shell_layout_description = 2131820749;
    public static final int controllers_shell_layout_title = 2131820750;
    public static final int controllers_subtitle = 2131820752;
    public static final int controllers_test_axes_empty = 2131820753;
    public static final int controllers_test_exit = 2131820754;
    public static final int controllers_test_pressed = 2131820755;
    public static final int controllers_test_scope = 2131820756;
    public static final int controllers_test_start = 2131820757;
    public static final int controllers_test_stop = 2131820758;
    public static final int controllers_test_title = 2131820759;
    public static final int controllers_test_waiting = 2131820760;
    public static final int controllers_title = 2131820761;
    /**
     * Because it is a static final int with a literal value, this constant, like each of the
     * others, can serve as a case label in a switch over resource identifiers.
     */
    public static final int controllers_vibration = 2131820764;
}
