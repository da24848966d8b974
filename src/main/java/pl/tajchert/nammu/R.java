package pl.tajchert.nammu;

public final class R {
   private R() {}

   public static final class bool {
      public static final int abc_action_bar_embed_tabs = 2131034112;

      private bool() {}
   }

   public static final class color {
      public static final int notification_action_color_filter = 2131099836;
      public static final int notification_icon_bg_color = 2131099837;
      public static final int notification_material_background_media_default_color = 2131099838;
      public static final int primary_text_default_material_dark = 2131099843;
      public static final int ripple_material_light = 2131099848;
      public static final int secondary_text_default_material_dark = 2131099849;
      public static final int secondary_text_default_material_light = 2131099850;

      private color() {}
   }

   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131165268;
      public static final int compat_button_inset_vertical_material = 2131165269;
      public static final int compat_button_padding_horizontal_material = 2131165270;
      public static final int compat_button_padding_vertical_material = 2131165271;
      public static final int compat_control_corner_material = 2131165272;
      public static final int notification_action_icon_size = 2131165437;
      public static final int notification_action_text_size = 2131165438;
      public static final int notification_big_circle_margin = 2131165439;
      public static final int notification_content_margin_start = 2131165440;
      public static final int notification_large_icon_height = 2131165441;
      public static final int notification_large_icon_width = 2131165442;
      public static final int notification_main_column_padding_top = 2131165443;
      public static final int notification_media_narrow_margin = 2131165444;
      public static final int notification_right_icon_size = 2131165445;
      public static final int notification_right_side_padding_top = 2131165446;
      public static final int notification_small_icon_background_padding = 2131165447;
      public static final int notification_small_icon_size_as_large = 2131165448;
      public static final int notification_subtext_size = 2131165449;
      public static final int notification_top_pad = 2131165450;
      public static final int notification_top_pad_large_text = 2131165451;

      private dimen() {}
   }

   public static final class drawable {
      public static final int notification_action_background = 2131230869;
      public static final int notification_bg = 2131230870;
      public static final int notification_bg_low = 2131230871;
      public static final int notification_bg_low_normal = 2131230872;
      public static final int notification_bg_low_pressed = 2131230873;
      public static final int notification_bg_normal = 2131230874;
      public static final int notification_bg_normal_pressed = 2131230875;
      public static final int notification_icon_background = 2131230876;
      public static final int notification_template_icon_bg = 2131230877;
      public static final int notification_template_icon_low_bg = 2131230878;
      public static final int notification_tile_bg = 2131230879;
      public static final int notify_panel_notification_icon_bg = 2131230880;

      private drawable() {}
   }

   public static final class id {
      public static final int action0 = 2131361831;
      public static final int action_container = 2131361839;
      public static final int action_divider = 2131361841;
      public static final int action_image = 2131361842;
      public static final int action_text = 2131361848;
      public static final int actions = 2131361849;
      public static final int async = 2131361857;
      public static final int blocking = 2131361862;
      public static final int cancel_action = 2131361892;
      public static final int chronometer = 2131361902;
      public static final int end_padder = 2131361936;
      public static final int forever = 2131361950;
      public static final int icon = 2131361958;
      public static final int icon_group = 2131361959;
      public static final int info = 2131361981;
      public static final int italic = 2131361983;
      public static final int line1 = 2131362000;
      public static final int line3 = 2131362001;
      public static final int media_actions = 2131362005;
      public static final int normal = 2131362017;
      public static final int notification_background = 2131362018;
      public static final int notification_main_column = 2131362019;
      public static final int notification_main_column_container = 2131362020;
      public static final int right_icon = 2131362037;
      public static final int right_side = 2131362038;
      public static final int status_bar_latest_event_content = 2131362083;
      public static final int text = 2131362096;
      public static final int text2 = 2131362097;
      public static final int time = 2131362113;
      public static final int title = 2131362114;

      private id() {}
   }

   public static final class integer {
      public static final int cancel_button_image_alpha = 2131427332;
      public static final int status_bar_notification_info_maxnum = 2131427345;

      private integer() {}
   }

   public static final class layout {
      public static final int notification_action = 2131558474;
      public static final int notification_action_tombstone = 2131558475;
      public static final int notification_media_action = 2131558476;
      public static final int notification_media_cancel_action = 2131558477;
      public static final int notification_template_big_media = 2131558478;
      public static final int notification_template_big_media_custom = 2131558479;
      public static final int notification_template_big_media_narrow = 2131558480;
      public static final int notification_template_big_media_narrow_custom = 2131558481;
      public static final int notification_template_custom_big = 2131558482;
      public static final int notification_template_icon_group = 2131558483;
      public static final int notification_template_lines_media = 2131558484;
      public static final int notification_template_media = 2131558485;
      public static final int notification_template_media_custom = 2131558486;
      public static final int notification_template_part_chronometer = 2131558487;
      public static final int notification_template_part_time = 2131558488;

      private layout() {}
   }

   public static final class string {
      public static final int status_bar_notification_info_overflow = 2131689583;

      private string() {}
   }

   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2131755337;
      public static final int TextAppearance_Compat_Notification_Info = 2131755338;
      public static final int TextAppearance_Compat_Notification_Info_Media = 2131755339;
      public static final int TextAppearance_Compat_Notification_Line2 = 2131755340;
      public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755341;
      public static final int TextAppearance_Compat_Notification_Media = 2131755342;
      public static final int TextAppearance_Compat_Notification_Time = 2131755343;
      public static final int TextAppearance_Compat_Notification_Time_Media = 2131755344;
      public static final int TextAppearance_Compat_Notification_Title = 2131755345;
      public static final int TextAppearance_Compat_Notification_Title_Media = 2131755346;
      public static final int Widget_Compat_NotificationActionContainer = 2131755541;
      public static final int Widget_Compat_NotificationActionText = 2131755542;

      private style() {}
   }

   public static final class styleable {
      public static final int[] FontFamily = new int[]{2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868};
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_fontVariationSettings = 4;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_android_ttcIndex = 3;
      public static final int FontFamilyFont_font = 5;
      public static final int FontFamilyFont_fontStyle = 6;
      public static final int FontFamilyFont_fontVariationSettings = 7;
      public static final int FontFamilyFont_fontWeight = 8;
      public static final int FontFamilyFont_ttcIndex = 9;
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968861, 2130968869, 2130968870, 2130968871, 2130969205};
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 1;
      public static final int FontFamily_fontProviderFetchStrategy = 2;
      public static final int FontFamily_fontProviderFetchTimeout = 3;
      public static final int FontFamily_fontProviderPackage = 4;
      public static final int FontFamily_fontProviderQuery = 5;

      private styleable() {}
   }

   public static final class attr {
      public static final int font = 2130968861;
      public static final int fontProviderAuthority = 2130968863;
      public static final int fontProviderCerts = 2130968864;
      public static final int fontProviderFetchStrategy = 2130968865;
      public static final int fontProviderFetchTimeout = 2130968866;
      public static final int fontProviderPackage = 2130968867;
      public static final int fontProviderQuery = 2130968868;
      public static final int fontStyle = 2130968869;
      public static final int fontWeight = 2130968871;

      private attr() {}
   }
}
