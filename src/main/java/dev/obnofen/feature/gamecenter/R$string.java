/*
 * Maps the names of the game center's text resources to integer identifiers for Android resource
 * lookups, grouped by name prefix: cloud benefit cards, cloud status messages, container profiles,
 * the detail view, feeds, navigation and search. The class is abstract and holds only static
 * constants, so callers read its fields without an instance. Each field is a compile-time
 * constant, so its value is built into calling classes when they compile.
 */
package dev.obnofen.feature.gamecenter;

public abstract class R$string {
    /**
     * Values rise in declaration order from 2131820925 to 2131821031. That range lies entirely
     * above the controllers string identifiers, so no identifier here equals one there.
     */
    public static final int game_center_account_caption = 2131820925;
    public static final int game_center_back = 2131820926;
    public static final int game_center_banner_image = 2131820928;
    public static final int game_center_catalog_media = 2131820931;
    public static final int game_center_category_all = 2131820933;
    public static final int game_center_close_search = 2131820934;
    /**
     * Every benefit group has body, eyebrow and title strings. The resume, saves, space, speed and
     * verify groups also have an image string and a matching R$drawable constant, but the
     * baidu_files group has neither, so code that builds every card the same way must handle a
     * missing image for this group.
     */
    public static final int game_center_cloud_benefit_baidu_files_body = 2131820935;
    public static final int game_center_cloud_benefit_baidu_files_eyebrow = 2131820936;
    public static final int game_center_cloud_benefit_baidu_files_title = 2131820937;
    public static final int game_center_cloud_benefit_resume_body = 2131820938;
    public static final int game_center_cloud_benefit_resume_eyebrow = 2131820939;
    /**
     * Despite the suffix, this field and the other _image fields are string identifiers. The
     * pictures themselves are the winns_cloud_benefit_ constants in R$drawable.
     */
    public static final int game_center_cloud_benefit_resume_image = 2131820940;
    public static final int game_center_cloud_benefit_resume_title = 2131820941;
    public static final int game_center_cloud_benefit_saves_body = 2131820942;
    public static final int game_center_cloud_benefit_saves_eyebrow = 2131820943;
    public static final int game_center_cloud_benefit_saves_image = 2131820944;
    public static final int game_center_cloud_benefit_saves_title = 2131820945;
    public static final int game_center_cloud_benefit_space_body = 2131820946;
    public static final int game_center_cloud_benefit_space_eyebrow = 2131820947;
    public static final int game_center_cloud_benefit_space_image = 2131820948;
    public static final int game_center_cloud_benefit_space_title = 2131820949;
    public static final int game_center_cloud_benefit_speed_body = 2131820950;
    public static final int game_center_cloud_benefit_speed_eyebrow = 2131820951;
    public static final int game_center_cloud_benefit_speed_image = 2131820952;
    /**
     * Only the speed group has a note entry, so just that one card has a note text.
     */
    public static final int game_center_cloud_benefit_speed_note = 2131820953;
    public static final int game_center_cloud_benefit_speed_title = 2131820954;
    public static final int game_center_cloud_benefit_verify_body = 2131820955;
    public static final int game_center_cloud_benefit_verify_eyebrow = 2131820956;
    public static final int game_center_cloud_benefit_verify_image = 2131820957;
    public static final int game_center_cloud_benefit_verify_title = 2131820958;
    public static final int game_center_cloud_benefits_controller_hint = 2131820959;
    public static final int game_center_cloud_benefits_section = 2131820960;
    public static final int game_center_cloud_benefits_status_pending = 2131820961;
    public static final int game_center_cloud_cached = 2131820962;
    public static final int game_center_cloud_connect = 2131820963;
    public static final int game_center_cloud_empty = 2131820964;
    public static final int game_center_cloud_expired = 2131820965;
    public static final int game_center_cloud_explanation = 2131820966;
    public static final int game_center_cloud_learn_membership = 2131820967;
    public static final int game_center_cloud_loading = 2131820968;
    public static final int game_center_cloud_login = 2131820969;
    public static final int game_center_cloud_membership_required = 2131820971;
    public static final int game_center_cloud_offline = 2131820972;
    public static final int game_center_cloud_open = 2131820973;
    public static final int game_center_cloud_refresh = 2131820974;
    public static final int game_center_cloud_signed_out = 2131820976;
    public static final int game_center_cloud_synced = 2131820977;
    public static final int game_center_cloud_title = 2131820978;
    public static final int game_center_cloud_unavailable = 2131820979;
    public static final int game_center_cloud_unknown = 2131820980;
    public static final int game_center_cloud_upload_first = 2131820981;
    public static final int game_center_coming_soon = 2131820982;
    public static final int game_center_confirm = 2131820984;
    public static final int game_center_container_profile_imported = 2131820985;
    public static final int game_center_container_profiles = 2131820986;
    /**
     * container_profiles_count is a plain string identifier, not a plurals one like
     * controllers_axes_value in the controllers package.
     */
    public static final int game_center_container_profiles_count = 2131820987;
    public static final int game_center_cover_image = 2131820989;
    public static final int game_center_detail_back = 2131820990;
    public static final int game_center_detail_status_catalog = 2131820992;
    public static final int game_center_detail_status_ready = 2131820993;
    public static final int game_center_features = 2131820995;
    public static final int game_center_feed_specials = 2131820996;
    public static final int game_center_feed_top_sellers = 2131820997;
    public static final int game_center_feed_upcoming = 2131820998;
    public static final int game_center_gallery = 2131821000;
    public static final int game_center_genres = 2131821001;
    public static final int game_center_import_container_profile = 2131821002;
    public static final int game_center_languages = 2131821006;
    public static final int game_center_loading = 2131821007;
    /**
     * The three navigation_ entries hold the consecutive values 2131821009 to 2131821011, but
     * nearby entries skip numbers, as 2131821002 does before 2131821006. No identifier may be
     * worked out from another by arithmetic.
     */
    public static final int game_center_navigation_baidu_files = 2131821009;
    public static final int game_center_navigation_categories = 2131821010;
    public static final int game_center_navigation_my_games = 2131821011;
    public static final int game_center_next = 2131821012;
    public static final int game_center_no_items = 2131821013;
    public static final int game_center_offline = 2131821014;
    public static final int game_center_open_local_game = 2131821015;
    public static final int game_center_previous = 2131821018;
    public static final int game_center_ready = 2131821019;
    public static final int game_center_release_date = 2131821020;
    public static final int game_center_required_storage = 2131821021;
    public static final int game_center_save_path = 2131821023;
    public static final int game_center_save_type = 2131821024;
    /**
     * Because fields follow alphabetical order of name, the search-related entries are spread out:
     * close_search sits near the top of the class, while search, search_placeholder and
     * search_prompt are here.
     */
    public static final int game_center_search = 2131821026;
    public static final int game_center_search_placeholder = 2131821027;
    public static final int game_center_search_prompt = 2131821028;
    public static final int game_center_title = 2131821029;
    public static final int game_center_total_count = 2131821030;
    /**
     * As with every constant in this class, this value only names a text, and its wording comes
     * from the resource table at run time, so editing that wording leaves this class unchanged.
     */
    public static final int game_center_unknown_summary = 2131821031;
}
