/*
 * Holds int constants, one nested class per resource kind, so callers name resources by field
 * instead of writing the numbers. Within each nested class the values rise in declaration order.
 * Outside styleable, each kind's values sit in a numeric block of their own, so no number is
 * shared by two kinds. The styleable class ties these together: each int[] lists attribute values,
 * some equal to constants in attr, and its index constants give the position of each entry in that
 * array.
 */
package unnamed;

/**
 * Final, with only static nested classes, so no instance is needed; every member is reached as
 * Resources.kind.name.
 */
public final class Resources {
  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131624093;
  }
  /**
   * Values are not consecutive, e.g. 2131427425 is followed by 2131427432, so code must not step
   * from one constant to the next by adding one.
   */
  public static final class layout {
    public static final int notification_action = 2131427424;
    public static final int notification_action_tombstone = 2131427425;
    public static final int notification_template_custom_big = 2131427432;
    public static final int notification_template_icon_group = 2131427433;
    public static final int notification_template_part_chronometer = 2131427437;
    public static final int notification_template_part_time = 2131427438;
  }
  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296280;
  }
  /**
   * The largest group; its values run from 2131230734 to 2131231055 with gaps, so each lookup must
   * use the named field rather than an offset.
   */
  public static final class id {
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230737;
    public static final int action_text = 2131230743;
    public static final int actions = 2131230744;
    public static final int async = 2131230753;
    public static final int blocking = 2131230758;
    public static final int chronometer = 2131230792;
    public static final int forever = 2131230839;
    public static final int icon = 2131230853;
    public static final int icon_group = 2131230854;
    public static final int info = 2131230858;
    public static final int italic = 2131230865;
    public static final int line1 = 2131230872;
    public static final int line3 = 2131230873;
    public static final int normal = 2131230938;
    public static final int notification_background = 2131230939;
    public static final int notification_main_column = 2131230940;
    public static final int notification_main_column_container = 2131230941;
    public static final int right_icon = 2131230967;
    public static final int right_side = 2131230969;
    public static final int tag_transition_group = 2131231040;
    public static final int tag_unhandled_key_event_manager = 2131231041;
    public static final int tag_unhandled_key_listeners = 2131231042;
    public static final int text = 2131231043;
    public static final int text2 = 2131231044;
    public static final int time = 2131231054;
    public static final int title = 2131231055;
  }
  /**
   * Unlike layout and id, these twelve values are consecutive, 2131165522 through 2131165533, but
   * that holds only within this class.
   */
  public static final class drawable {
    public static final int notification_action_background = 2131165522;
    public static final int notification_bg = 2131165523;
    public static final int notification_bg_low = 2131165524;
    public static final int notification_bg_low_normal = 2131165525;
    public static final int notification_bg_low_pressed = 2131165526;
    public static final int notification_bg_normal = 2131165527;
    public static final int notification_bg_normal_pressed = 2131165528;
    public static final int notification_icon_background = 2131165529;
    public static final int notification_template_icon_bg = 2131165530;
    public static final int notification_template_icon_low_bg = 2131165531;
    public static final int notification_tile_bg = 2131165532;
    public static final int notify_panel_notification_icon_bg = 2131165533;
  }
  /**
   * Two runs with a gap between them: seven compat_ values from 2131099733 to 2131099739, then
   * fifteen notification_ values from 2131099855 to 2131099869.
   */
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099733;
    public static final int compat_button_inset_vertical_material = 2131099734;
    public static final int compat_button_padding_horizontal_material = 2131099735;
    public static final int compat_button_padding_vertical_material = 2131099736;
    public static final int compat_control_corner_material = 2131099737;
    public static final int compat_notification_large_icon_max_height = 2131099738;
    public static final int compat_notification_large_icon_max_width = 2131099739;
    public static final int notification_action_icon_size = 2131099855;
    public static final int notification_action_text_size = 2131099856;
    public static final int notification_big_circle_margin = 2131099857;
    public static final int notification_content_margin_start = 2131099858;
    public static final int notification_large_icon_height = 2131099859;
    public static final int notification_large_icon_width = 2131099860;
    public static final int notification_main_column_padding_top = 2131099861;
    public static final int notification_media_narrow_margin = 2131099862;
    public static final int notification_right_icon_size = 2131099863;
    public static final int notification_right_side_padding_top = 2131099864;
    public static final int notification_small_icon_background_padding = 2131099865;
    public static final int notification_small_icon_size_as_large = 2131099866;
    public static final int notification_subtext_size = 2131099867;
    public static final int notification_top_pad = 2131099868;
    public static final int notification_top_pad_large_text = 2131099869;
  }
  public static final class color {
    public static final int notification_action_color_filter = 2131034236;
    public static final int notification_icon_bg_color = 2131034238;
    public static final int ripple_material_light = 2131034253;
    public static final int secondary_text_default_material_light = 2131034255;
  }
  /**
   * The styleable arrays refer back to these values: alpha appears in ColorStateListItem, the six
   * fontProvider entries make up FontFamily, and font, fontStyle, fontVariationSettings,
   * fontWeight and ttcIndex close FontFamilyFont.
   */
  public static final class attr {
    public static final int alpha = 2130903082;
    public static final int font = 2130903276;
    public static final int fontProviderAuthority = 2130903278;
    public static final int fontProviderCerts = 2130903279;
    public static final int fontProviderFetchStrategy = 2130903280;
    public static final int fontProviderFetchTimeout = 2130903281;
    public static final int fontProviderPackage = 2130903282;
    public static final int fontProviderQuery = 2130903283;
    public static final int fontStyle = 2130903284;
    public static final int fontVariationSettings = 2130903285;
    public static final int fontWeight = 2130903286;
    public static final int ttcIndex = 2130903594;
  }
  /**
   * Each int[] is sorted ascending, and each companion int, named array_attribute, gives an
   * entry's position in it; an index follows the sorted order of the values, not alphabetical or
   * attr declaration order.
   */
  public static final class styleable {
    /**
     * ColorStateListItem_alpha is 2 because 2130903082, equal to attr.alpha, is the third and
     * largest entry; the two smaller entries are reached through the android_ indices 0 and 1.
     */
    public static final int[] ColorStateListItem = { 16843173, 16843551, 2130903082 };
    public static final int ColorStateListItem_android_color = 0;
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_alpha = 2;
    /**
     * The array is exactly the six fontProvider values from attr, 2130903278 to 2130903283, so
     * here indices 0 to 5 match attr's declaration order.
     */
    public static final int[] FontFamily = { 2130903278, 2130903279, 2130903280, 2130903281, 2130903282, 2130903283 };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    /**
     * Ten entries: indices 0 to 4 hold the android_ values, which are below every attr value, and
     * 5 to 9 hold attr values; e.g. FontFamilyFont_fontWeight is 8 because 2130903286 is the ninth
     * entry.
     */
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903276, 2130903284, 2130903285, 2130903286, 2130903594 };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    /**
     * None of these twelve values matches a constant in attr, and every index name carries the
     * android_ prefix; the indices follow the sorted values, so startColor, the smallest, is 0 and
     * endY is 11.
     */
    public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int GradientColor_android_startColor = 0;
    public static final int GradientColor_android_endColor = 1;
    public static final int GradientColor_android_type = 2;
    public static final int GradientColor_android_centerX = 3;
    public static final int GradientColor_android_centerY = 4;
    public static final int GradientColor_android_gradientRadius = 5;
    public static final int GradientColor_android_tileMode = 6;
    public static final int GradientColor_android_centerColor = 7;
    public static final int GradientColor_android_startX = 8;
    public static final int GradientColor_android_startY = 9;
    public static final int GradientColor_android_endX = 10;
    public static final int GradientColor_android_endY = 11;
    /**
     * Two entries, neither with an attr counterpart; color, the smaller value 16843173, is index 0
     * and offset is 1. The same 16843173 also opens ColorStateListItem, so both arrays put color
     * at index 0.
     */
    public static final int[] GradientColorItem = { 16843173, 16844052 };
    public static final int GradientColorItem_android_color = 0;
    public static final int GradientColorItem_android_offset = 1;
  }
}
