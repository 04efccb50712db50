/*
 * Holds int constants that key the home screen's string entries; each is a compile-time constant,
 * so any class reading one keeps its own copy of the number and must be recompiled after a value
 * here changes.
 */
package dev.obnofen.feature.home;

public abstract class R$string {
    /**
     * Values rise with the names' alphabetical order but skip numbers, as 2131821050 jumps to
     * 2131821061, so no ID can be derived by adding an offset to another.
     */
    public static final int home_all_games = 2131821050;
    public static final int home_battery_level = 2131821061;
    public static final int home_captures = 2131821062;
    public static final int home_cloud_library = 2131821063;
    public static final int home_controller_count = 2131821064;
    public static final int home_controller_handheld = 2131821065;
    public static final int home_controllers = 2131821066;
    public static final int home_exit = 2131821067;
    public static final int home_game_center = 2131821068;
    public static final int home_import_game = 2131821070;
    public static final int home_library_attention = 2131821071;
    public static final int home_loading_software = 2131821072;
    public static final int home_local_player = 2131821073;
    public static final int home_open = 2131821076;
    public static final int home_options = 2131821077;
    public static final int home_select = 2131821078;
    public static final int home_settings = 2131821079;
    public static final int home_wireless_status = 2131821080;
}
