/*
 * Holds int identifiers in two groups, captures_-prefixed names and support_-prefixed names.
 * Nothing here runs: callers only read the static finals, so there is no mutable state and no call
 * order to keep. Values rise in declaration order across the whole class.
 */
package dev.obnofen.feature.captures;

/**
 * The class is abstract and has only static members, so code reads its fields through the class
 * name. Each field is a compile-time constant, so its value is copied into every class that reads
 * it when that class compiles. Changing a number here without recompiling those readers leaves
 * them using the old one.
 */
public abstract class R$string {
    /**
     * Each value is a fixed literal, not computed. This one and the next differ by one, but the
     * sequence is not contiguous throughout, so never derive one constant by adding to another.
     */
    public static final int captures_artifact_description = 2131820645;
    public static final int captures_back = 2131820646;
    public static final int captures_cancel = 2131820647;
    /**
     * Gap example: captures_cancel is 2131820647 and this is 2131820649, so 2131820648 has no
     * field in this class. A loop over the range between two constants would meet values with no
     * name here.
     */
    public static final int captures_close_button = 2131820649;
    public static final int captures_delete = 2131820650;
    public static final int captures_delete_message = 2131820651;
    public static final int captures_delete_title = 2131820652;
    public static final int captures_empty_description = 2131820653;
    public static final int captures_empty_title = 2131820654;
    /**
     * The sequence jumps from 2131820654 to 2131820656, another skipped value, so keep each
     * literal exactly as written when reordering or adding fields.
     */
    public static final int captures_export_button = 2131820656;
    public static final int captures_export_warning = 2131820657;
    public static final int captures_filter = 2131820658;
    public static final int captures_filter_all = 2131820659;
    public static final int captures_filter_reports = 2131820660;
    public static final int captures_filter_screenshots = 2131820661;
    public static final int captures_filter_title = 2131820662;
    public static final int captures_generate_report = 2131820663;
    public static final int captures_header_summary = 2131820664;
    public static final int captures_image_unavailable = 2131820665;
    public static final int captures_open = 2131820668;
    public static final int captures_preview_button = 2131820670;
    public static final int captures_refresh = 2131820671;
    public static final int captures_title = 2131820673;
    /**
     * The two type_ constants close the captures_ group at 2131820675, and the support_ group
     * below starts at 2131821610. Within this class, a value's range therefore tells which group
     * it belongs to.
     */
    public static final int captures_type_diagnostic_report = 2131820674;
    public static final int captures_type_screenshot = 2131820675;
    /**
     * From here, values step by exactly one per line: 62 fields take the 62 consecutive values up
     * to 2131821671.
     */
    public static final int support_add_diagnostic = 2131821610;
    public static final int support_add_screenshot = 2131821611;
    public static final int support_attachment_warning = 2131821612;
    public static final int support_attachments = 2131821613;
    public static final int support_audio = 2131821614;
    public static final int support_bottom = 2131821615;
    public static final int support_cloud = 2131821616;
    public static final int support_consent = 2131821617;
    public static final int support_create = 2131821618;
    public static final int support_crop_hint = 2131821619;
    public static final int support_description = 2131821620;
    public static final int support_detail = 2131821621;
    public static final int support_diagnostic = 2131821622;
    public static final int support_discard = 2131821623;
    public static final int support_discard_message = 2131821624;
    public static final int support_edit = 2131821625;
    public static final int support_edit_image = 2131821626;
    public static final int support_exact_image = 2131821627;
    public static final int support_expired = 2131821628;
    public static final int support_expires = 2131821629;
    public static final int support_fix_version = 2131821630;
    public static final int support_graphics = 2131821631;
    public static final int support_history = 2131821632;
    public static final int support_image_edit_warning = 2131821633;
    public static final int support_input = 2131821634;
    public static final int support_investigating = 2131821635;
    public static final int support_launch = 2131821636;
    public static final int support_left = 2131821637;
    public static final int support_mask_hint = 2131821638;
    public static final int support_no_replies = 2131821639;
    public static final int support_no_screenshot = 2131821640;
    public static final int support_omit_runtime = 2131821641;
    public static final int support_other = 2131821642;
    public static final int support_pending = 2131821643;
    public static final int support_pick_screenshot = 2131821644;
    public static final int support_preview = 2131821645;
    public static final int support_privacy = 2131821646;
    public static final int support_private_captures = 2131821647;
    public static final int support_read_keys = 2131821648;
    public static final int support_received = 2131821649;
    public static final int support_recover_draft = 2131821650;
    public static final int support_recover_message = 2131821651;
    public static final int support_remove = 2131821652;
    public static final int support_replies = 2131821653;
    public static final int support_resolved = 2131821654;
    public static final int support_retry_note = 2131821655;
    public static final int support_review_warning = 2131821656;
    public static final int support_right = 2131821657;
    public static final int support_runtime_scope = 2131821658;
    public static final int support_screenshot = 2131821659;
    public static final int support_steps = 2131821660;
    public static final int support_submit = 2131821661;
    public static final int support_title = 2131821662;
    public static final int support_top = 2131821663;
    public static final int support_ui = 2131821664;
    public static final int support_upload_progress = 2131821665;
    public static final int support_use_image = 2131821666;
    public static final int support_wait_receipt = 2131821667;
    public static final int support_withdraw = 2131821668;
    public static final int support_withdraw_message = 2131821669;
    public static final int support_withdrawn = 2131821670;
    /**
     * This is the last and largest value, and a field added after it needs its own literal.
     */
    public static final int support_working = 2131821671;
}
