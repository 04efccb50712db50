/*
 * Holds the int constants keying the library screen's strings for sorting, filtering, groups,
 * favorites, compatibility labels and button captions. Every field is a compile-time constant, so
 * referencing classes hold their own copy of each number and must be rebuilt together with this
 * one. The class is abstract and holds nothing but the constants, so it cannot be instantiated
 * directly and serves only as a namespace.
 */
package dev.obnofen.feature.library;

public abstract class R$string {
    /**
     * Values ascend one by one in the names' alphabetical order, from 2131821119 here to
     * 2131821191 for library_title, giving 73 numbers for 72 constants.
     */
    public static final int library_add_favorite = 2131821119;
    public static final int library_adjust_filters = 2131821120;
    public static final int library_all_software = 2131821121;
    public static final int library_ascending = 2131821122;
    public static final int library_back = 2131821123;
    /**
     * library_back and library_back_button are separate entries, 2131821123 and 2131821124, so
     * changing one caption leaves the other as it was; the cancel pair below works the same way.
     */
    public static final int library_back_button = 2131821124;
    public static final int library_cancel = 2131821125;
    public static final int library_cancel_button = 2131821126;
    public static final int library_choose_groups = 2131821127;
    public static final int library_choose_groups_empty = 2131821128;
    public static final int library_clear_button = 2131821129;
    /**
     * The six library_compat_ constants run contiguously from 2131821130 to 2131821135, ordered by
     * name rather than by any ranking of the labels.
     */
    public static final int library_compat_experimental = 2131821130;
    public static final int library_compat_launches = 2131821131;
    public static final int library_compat_not_tested = 2131821132;
    public static final int library_compat_playable = 2131821133;
    public static final int library_compat_unsupported = 2131821134;
    public static final int library_compat_verified = 2131821135;
    public static final int library_count_accessibility = 2131821136;
    public static final int library_create_group = 2131821137;
    public static final int library_create_group_button = 2131821138;
    public static final int library_delete_group = 2131821139;
    public static final int library_delete_group_message = 2131821140;
    public static final int library_delete_group_title = 2131821141;
    public static final int library_deleting = 2131821142;
    public static final int library_descending = 2131821143;
    public static final int library_dismiss = 2131821144;
    public static final int library_done_button = 2131821145;
    public static final int library_edit_group = 2131821146;
    public static final int library_empty_filtered_description = 2131821147;
    public static final int library_empty_filtered_title = 2131821148;
    public static final int library_favorites = 2131821149;
    public static final int library_filter = 2131821150;
    public static final int library_filter_experimental = 2131821151;
    public static final int library_filter_last_failed = 2131821152;
    public static final int library_filter_needs_configuration = 2131821153;
    public static final int library_filter_removed_copy = 2131821154;
    public static final int library_filter_verified = 2131821155;
    public static final int library_group = 2131821156;
    public static final int library_group_count = 2131821157;
    public static final int library_group_name = 2131821158;
    public static final int library_group_name_error = 2131821159;
    public static final int library_groups = 2131821160;
    public static final int library_import = 2131821161;
    public static final int library_import_software = 2131821162;
    public static final int library_manage_membership = 2131821163;
    public static final int library_move_group_left = 2131821164;
    public static final int library_move_group_right = 2131821165;
    public static final int library_not_selected = 2131821166;
    public static final int library_open = 2131821167;
    public static final int library_options = 2131821168;
    public static final int library_preserved_as = 2131821169;
    public static final int library_recently_played = 2131821170;
    public static final int library_recovery_title = 2131821171;
    public static final int library_remove_favorite = 2131821172;
    public static final int library_remove_from_group = 2131821173;
    public static final int library_rename_group = 2131821174;
    public static final int library_save_button = 2131821175;
    /**
     * library_saving_button (2131821176) is a separate entry from library_save_button
     * (2131821175), so each caption is looked up by its own key.
     */
    public static final int library_saving_button = 2131821176;
    public static final int library_search = 2131821177;
    public static final int library_search_software = 2131821178;
    public static final int library_selected = 2131821179;
    /**
     * The only gap in this table is here: library_selected is 2131821179 and library_software_name
     * is 2131821181, so 2131821180 belongs to no constant in this class.
     */
    public static final int library_software_name = 2131821181;
    public static final int library_sort_by = 2131821182;
    public static final int library_sort_filter = 2131821183;
    public static final int library_sort_filter_title = 2131821184;
    /**
     * The sort options imported, play time, recent, size and title take 2131821185 and 2131821187
     * through 2131821190, with library_sort_order at 2131821186 falling between them because the
     * order follows the names alphabetically.
     */
    public static final int library_sort_imported = 2131821185;
    public static final int library_sort_order = 2131821186;
    public static final int library_sort_play_time = 2131821187;
    public static final int library_sort_recent = 2131821188;
    public static final int library_sort_size = 2131821189;
    public static final int library_sort_title = 2131821190;
    public static final int library_title = 2131821191;
}
