/*
 * Maps each piece of Settings text to a fixed int identifier: screen and section titles, shared
 * actions, storage figures and notices, appearance and language choices, home background, launch
 * and controller defaults, privacy text, open-source notices and about-screen metrics. Every field
 * is public static final int with a literal value, so each is a compile-time constant that Java
 * copies into any class using it when that class is compiled. Changing a value here therefore
 * takes effect only after every user is recompiled. The class is abstract, so it cannot be
 * instantiated directly and is reached only through its static fields.
 */
package dev.obnofen.feature.settings;

/** String resource identifiers used by Settings. */
public abstract class R$string {
    /**
     * The title and the category labels come first. Field order does not follow numeric order; for
     * example settings_category_accessibility (2131821529) is lower than
     * settings_category_appearance (2131821530), so no code should rely on declaration order
     * matching value order.
     */
    public static final int settings_title = 2131821544;
    public static final int settings_category_appearance = 2131821530;
    public static final int settings_category_controllers = 2131821531;
    public static final int settings_category_game_defaults =
            2131821532;
    public static final int settings_category_runtime = 2131821534;
    public static final int settings_category_storage = 2131821535;
    public static final int settings_category_accessibility =
            2131821529;
    public static final int settings_category_privacy = 2131821533;
    public static final int settings_category_about = 2131821528;
    /**
     * Generic back and close labels, kept apart from the settings_ and storage_ prefixed groups.
     */
    public static final int action_back = 2131820575;
    public static final int action_close = 2131820576;
    public static final int settings_saving = 2131821543;
    public static final int settings_restore_defaults = 2131821542;
    public static final int settings_interface_title = 2131821537;
    public static final int settings_development_build = 2131821536;
    public static final int storage_total_space = 2131821604;

    /**
     * Free space and game content figures sit beside storage_total_space, just above them.
     */
    public static final int storage_free_space = 2131821586;
    public static final int storage_game_content = 2131821587;
    /**
     * The enabled and disabled words form a pair for showing a switch's two states.
     */
    public static final int value_enabled = 2131821714;
    public static final int value_disabled = 2131821713;
    public static final int confirm_before_launch = 2131820692;

    public static final int storage_management_title = 2131821599;
    public static final int storage_product_data = 2131821600;
    public static final int storage_captures_reports = 2131821583;
    public static final int storage_environments = 2131821585;
    public static final int storage_saves = 2131821601;
    public static final int storage_caches = 2131821582;
    public static final int storage_breakdown_title = 2131821570;
    public static final int storage_manage_transfers = 2131821596;
    public static final int storage_manage_containers = 2131821595;
    public static final int storage_manage_captures = 2131821594;
    public static final int storage_manage_caches = 2131821593;
    /**
     * From this line to the end of the group, the indentation narrows to two spaces, but these are
     * still members of the same class.
     */
    public static final int storage_shader_kept = 2131821602;
  public static final int storage_shader_reason = 2131821603;
  /**
   * Unknown, partial and estimated values each have their own constant, so a storage figure can
   * carry one of three qualifiers instead of a plain number.
   */
  public static final int storage_value_unknown = 2131821608;
  public static final int storage_value_partial = 2131821607;
  /**
   * Inventory states (loading, unavailable, partial, read-only) get separate strings, so each
   * condition can be worded on its own.
   */
  public static final int storage_inventory_loading = 2131821589;
  public static final int storage_inventory_unavailable = 2131821592;
  public static final int storage_inventory_partial_notice = 2131821590;
  public static final int storage_inventory_readonly_notice = 2131821591;

  /**
   * Four theme choices follow the group title: system, light, dark and high contrast.
   */
  public static final int appearance_theme_title = 2131820594;
  public static final int appearance_system = 2131820593;
  public static final int appearance_light = 2131820592;
  public static final int appearance_dark = 2131820590;
  public static final int appearance_high_contrast = 2131820591;

  public static final int settings_motion_title = 2131821541;
  public static final int reduce_motion = 2131821498;

  /**
   * The language group has a title and a description, then thirteen choice labels: a system option
   * followed by twelve named languages.
   */
  public static final int settings_language_title = 2131821539;
  public static final int settings_language_description = 2131821538;
  public static final int language_system = 2131821115;
  public static final int language_english = 2131821105;
  public static final int language_thai = 2131821116;
  public static final int language_simplified_chinese = 2131821113;
  public static final int language_japanese = 2131821110;
  public static final int language_korean = 2131821111;
  public static final int language_french = 2131821107;
  public static final int language_german = 2131821108;
  public static final int language_spanish = 2131821114;
  public static final int language_vietnamese = 2131821117;
  public static final int language_indonesian = 2131821109;
  public static final int language_malay = 2131821112;
  public static final int language_filipino = 2131821106;

  /**
   * Light and dark backgrounds each have their own reset label, while choose, replace and
   * importing are shared between the two.
   */
  public static final int home_background_title = 2131821060;
  public static final int home_background_description = 2131821054;
  public static final int home_background_light = 2131821056;
  public static final int home_background_dark = 2131821053;
  public static final int home_background_choose = 2131821052;
  public static final int home_background_replace = 2131821057;
  public static final int home_background_reset_light = 2131821059;
  public static final int home_background_reset_dark = 2131821058;
  public static final int home_background_importing = 2131821055;

  public static final int settings_launch_title = 2131821540;
  public static final int run_setup_again = 2131821510;
  public static final int runtime_stack_summary = 2131821515;

  public static final int dead_zone_description = 2131820784;
  public static final int focus_and_text_title = 2131820918;
  public static final int focus_and_text_description = 2131820917;

  /**
   * The confirm-button setting offers exactly two labelled choices, south and east.
   */
  public static final int confirm_button_title = 2131820695;
  public static final int confirm_button_south = 2131820694;
  public static final int confirm_button_east = 2131820693;

  /**
   * value_none is declared in this default-profile group, next to default_launch_profile_value.
   */
  public static final int default_launch_profile_title = 2131820788;
  public static final int default_launch_profile_description =
          2131820787;
  public static final int default_launch_profile_value = 2131820789;
  public static final int value_none = 2131821715;
  public static final int guest_input_profile_title = 2131821042;

  public static final int runtime_delivery_title = 2131821514;
  public static final int design_references_only = 2131820791;
  public static final int controller_action_hints = 2131820701;
  public static final int controller_runtime_profiles = 2131820702;

  /**
   * The app size and app data figures come before the cache entries, and app data also has a
   * separate scope string.
   */
  public static final int storage_apk_size = 2131821567;
  public static final int storage_app_data_total = 2131821569;
  public static final int storage_app_data_scope = 2131821568;
  /**
   * Each cache type listed here (covers, installers, diagnostic) has a name constant followed by a
   * _description constant.
   */
  public static final int storage_cache_covers = 2131821572;
  public static final int storage_cache_covers_description =
      2131821573;
  public static final int storage_cache_installers = 2131821576;
  public static final int storage_cache_installers_description =
      2131821577;
  public static final int storage_cache_diagnostic = 2131821574;
  public static final int storage_cache_diagnostic_description =
      2131821575;
  public static final int storage_cache_review = 2131821579;
  public static final int storage_unclassified_managed = 2131821605;
  /**
   * The choose, protected, estimated and unavailable strings are notices and qualifiers for the
   * cache list rather than cache types.
   */
  public static final int storage_cache_choose_notice = 2131821571;
  public static final int storage_cache_protected = 2131821578;
  public static final int storage_value_estimated = 2131821606;
  public static final int storage_cache_unavailable = 2131821581;

  public static final int storage_cache_types = 2131821580;
  public static final int storage_action_refresh = 2131821566;

  /**
   * Product and privacy text, including separate strings for local handling, explicit diagnostics
   * export, optional cloud account and the membership center with its description.
   */
  public static final int product_title = 2131821491;
  public static final int product_privacy_description = 2131821490;
  public static final int privacy_local_title = 2131821485;
  public static final int diagnostics_explicit_export = 2131820793;
  public static final int account_optional_cloud = 2131820574;
  public static final int membership_center = 2131821304;
  public static final int membership_center_description = 2131821305;

  /**
   * After the open-source title and description, each third-party component has a license or
   * notice string paired with a usage string; one component also has a modification notice with
   * its own usage string.
   */
  public static final int open_source_notices_title = 2131821463;
  public static final int open_source_notices_description =
          2131821462;
  public static final int caltania_modification_notice = 2131821743;
  public static final int caltania_lgpl_license = 2131821741;
  public static final int caltania_lgpl_usage = 2131821742;
  public static final int caltania_modification_usage = 2131821744;
  public static final int box64_mit_license = 2131820624;
  public static final int box64_mit_usage = 2131820625;
  public static final int box64_third_party_notices = 2131820627;
  public static final int box64_third_party_usage = 2131820628;
  public static final int cupertino_notice = 2131820772;
  public static final int cupertino_license = 2131820771;
  public static final int cupertino_usage = 2131820773;
  /**
   * The bundled-notice loading message closes the open-source group.
   */
  public static final int loading_bundled_notice = 2131821194;

  /**
   * Eight metric labels for the about screen, from version through profile.
   */
  public static final int metric_version = 2131821394;
  public static final int metric_current_build = 2131821389;
  public static final int metric_runtime = 2131821393;
  public static final int metric_delivery = 2131821390;
  public static final int metric_account = 2131821387;
  public static final int metric_analytics = 2131821388;
  public static final int metric_diagnostics = 2131821391;
  public static final int metric_profile = 2131821392;
}
