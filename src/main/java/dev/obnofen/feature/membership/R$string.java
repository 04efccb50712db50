/*
 * Holds the int constants keying the membership screens' strings for plans and periods, benefits,
 * checkout, order details and statuses, login prompts and navigation hints. All are compile-time
 * constants, so classes that read them keep copies of the numbers and need rebuilding when a value
 * here changes. Values increase with the names' alphabetical order but leave several unused
 * numbers between neighbours.
 */
package dev.obnofen.feature.membership;

public abstract class R$string {
    /**
     * The sequence starts at 2131821288 and climbs by one through
     * membership_benefit_transfer_title at 2131821297, after which membership_brand jumps to
     * 2131821300.
     */
    public static final int membership_account = 2131821288;
    public static final int membership_active = 2131821289;
    public static final int membership_alipay = 2131821290;
    public static final int membership_back = 2131821291;
    /**
     * Each benefit has a _title and a _body entry; because the order is alphabetical, body sorts
     * before title, so 2131821292 is the archive body and 2131821293 its title.
     */
    public static final int membership_benefit_archive_body = 2131821292;
    public static final int membership_benefit_archive_title = 2131821293;
    public static final int membership_benefit_save_body = 2131821294;
    public static final int membership_benefit_save_title = 2131821295;
    public static final int membership_benefit_transfer_body = 2131821296;
    public static final int membership_benefit_transfer_title = 2131821297;
    public static final int membership_brand = 2131821300;
    public static final int membership_cancel_order = 2131821301;
    public static final int membership_catalog_unavailable = 2131821302;
    public static final int membership_catalog_unavailable_title = 2131821303;
    /**
     * membership_check_order at 2131821307 follows membership_catalog_unavailable_title at
     * 2131821303, leaving 2131821304 through 2131821306 unassigned here, so IDs cannot be counted
     * from their neighbours.
     */
    public static final int membership_check_order = 2131821307;
    public static final int membership_checked = 2131821308;
    public static final int membership_checkout_failed = 2131821309;
    public static final int membership_current = 2131821311;
    public static final int membership_error_unavailable = 2131821312;
    public static final int membership_expired = 2131821313;
    public static final int membership_expires = 2131821314;
    public static final int membership_free_features = 2131821315;
    public static final int membership_hero_summary = 2131821316;
    public static final int membership_hero_title = 2131821317;
    public static final int membership_hint_back = 2131821318;
    public static final int membership_hint_browse = 2131821319;
    public static final int membership_hint_choose = 2131821320;
    /**
     * membership_inactive is 2131821324 although membership_hint_choose is 2131821320, so three
     * numbers are skipped between them.
     */
    public static final int membership_inactive = 2131821324;
    public static final int membership_lifetime = 2131821325;
    public static final int membership_lifetime_owned = 2131821326;
    public static final int membership_lifetime_owned_title = 2131821327;
    public static final int membership_loading = 2131821328;
    public static final int membership_login = 2131821329;
    public static final int membership_login_required_body = 2131821330;
    public static final int membership_month = 2131821331;
    public static final int membership_no_auto_renew = 2131821332;
    public static final int membership_one_time = 2131821333;
    public static final int membership_open_checkout = 2131821334;
    /**
     * The membership_order_ status constants cancelled, closed, paid, pending, processing,
     * refunded, refunding and unknown sit between 2131821336 and 2131821350, interleaved
     * alphabetically with the order detail, error, id and summary labels rather than grouped by
     * status.
     */
    public static final int membership_order_cancelled = 2131821336;
    public static final int membership_order_closed = 2131821337;
    public static final int membership_order_created = 2131821338;
    public static final int membership_order_detail = 2131821339;
    public static final int membership_order_error = 2131821340;
    public static final int membership_order_expires = 2131821341;
    public static final int membership_order_id = 2131821342;
    public static final int membership_order_next_step = 2131821343;
    public static final int membership_order_paid = 2131821344;
    public static final int membership_order_pending = 2131821345;
    public static final int membership_order_processing = 2131821346;
    public static final int membership_order_refunded = 2131821347;
    public static final int membership_order_refunding = 2131821348;
    public static final int membership_order_summary = 2131821349;
    public static final int membership_order_unknown = 2131821350;
    public static final int membership_orders = 2131821351;
    public static final int membership_orders_empty = 2131821352;
    public static final int membership_orders_login = 2131821353;
    public static final int membership_orders_subtitle = 2131821354;
    public static final int membership_orders_unavailable = 2131821355;
    public static final int membership_payment_verification = 2131821356;
    /**
     * The period_ constants for lifetime, month, unknown, week and year are distinct from the
     * plain membership_lifetime, membership_month, membership_week and membership_year entries, so
     * each has its own key and its own text.
     */
    public static final int membership_period_lifetime = 2131821357;
    public static final int membership_period_month = 2131821358;
    public static final int membership_period_unknown = 2131821359;
    public static final int membership_period_week = 2131821360;
    public static final int membership_period_year = 2131821361;
    public static final int membership_plan_intro = 2131821362;
    public static final int membership_plan_unknown = 2131821363;
    public static final int membership_plans = 2131821364;
    public static final int membership_price_changed = 2131821365;
    public static final int membership_refresh = 2131821367;
    public static final int membership_retry_explanation = 2131821368;
    public static final int membership_retry_same_order = 2131821369;
    public static final int membership_sales_unavailable = 2131821370;
    public static final int membership_service_limits = 2131821371;
    public static final int membership_service_notes = 2131821372;
    public static final int membership_signed_out = 2131821373;
    public static final int membership_terms_changed = 2131821374;
    /**
     * membership_title at 2131821379 comes after membership_terms_changed at 2131821374, then
     * membership_unknown skips 2131821380 and membership_week skips 2131821383, so the last value,
     * 2131821385, is not the first value plus the number of constants.
     */
    public static final int membership_title = 2131821379;
    public static final int membership_unknown = 2131821381;
    public static final int membership_unknown_explanation = 2131821382;
    public static final int membership_week = 2131821384;
    public static final int membership_year = 2131821385;
}
