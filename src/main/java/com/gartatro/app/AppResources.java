/*
 * Holds Android resource IDs as static ints, grouped in nested classes by resource type, so code
 * can refer to colours, drawables, strings, styles and other packaged resources by name. Each
 * nested class has a private constructor and only static fields, so none of them is instantiated.
 * The int values must match the resource table packaged with the app, or lookups by these IDs
 * resolve to the wrong resource or fail.
 */
package com.gartatro.app;

public final class AppResources {
   /**
    * Private so the holder itself is never instantiated either.
    */
   private AppResources() {
   }

   public static final class color {
      /**
       * Plain static ints rather than final constants, so the compiler does not inline them and
       * callers read the field value at run time.
       */
      public static int call_bg = 2131034156;
      public static int ic_launcher_background = 2131034180;
      public static int splash_bg = 2131034211;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_call_answer = 2131165300;
      public static int ic_call_decline = 2131165304;
      public static int ic_launcher_foreground = 2131165306;
      public static int ic_launcher_monochrome = 2131165307;
      public static int ic_stat_gartatro = 2131165308;
      public static int launch_background = 2131165309;
      public static int splash_branding = 2131165324;
      public static int splash_icon = 2131165325;
      public static int splash_logo = 2131165326;

      private drawable() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131492864;

      private mipmap() {
      }
   }

   /**
    * Raw resource IDs; gartatro_notifications_keep is referenced by ID, so it must stay in step
    * with the packaged file.
    */
   public static final class raw {
      public static int gartatro_notifications_keep = 2131558401;

      private raw() {
      }
   }

   public static final class string {
      public static int gcm_defaultSenderId = 2131624005;
      public static int google_api_key = 2131624006;
      public static int google_app_id = 2131624007;
      public static int google_crash_reporting_api_key = 2131624008;
      public static int google_storage_bucket = 2131624009;
      public static int project_id = 2131624012;

      private string() {
      }
   }

   public static final class style {
      public static int IncomingCallTheme = 2131689634;
      public static int LaunchTheme = 2131689635;
      public static int NormalTheme = 2131689636;

      private style() {
      }
   }

   public static final class xml {
      public static int data_extraction_rules = 2131820544;

      private xml() {
      }
   }
}
