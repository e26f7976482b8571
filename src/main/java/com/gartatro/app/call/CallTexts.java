/*
 * Shared styling and text helpers for the call screens: fixed colour ints, a per-weight font
 * cache, and formatters that turn phone numbers and call kinds into display text. displayNumber
 * normalises and groups a number, then hands it to faDigits, so every formatted number comes back
 * with Persian digits.
 */
package com.gartatro.app.call;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

import kotlin.text.StringsKt;

public final class CallTexts {
   public static final int BG = -16248278;
   public static final int SURFACE = -15787210;
   public static final int LINE = -14536625;
   public static final int BRAND = -16362296;
   public static final int BRAND_DARK = -11694352;
   public static final int ANSWER = -15293622;
   public static final int DECLINE = -2349530;
   public static final int MUTED = -6444094;
   public static final int INK = -1380104;
   public static final int WHITE = -1;
   public static final CallTexts INSTANCE = new CallTexts();
   /**
    * Static cache shared by all callers; it is reached only through the synchronized font(), so
    * concurrent lookups do not race on the HashMap.
    */
   private static final HashMap<String, Typeface> fonts = new HashMap<>();

   private CallTexts() {
   }

   public final synchronized Typeface font(Context context, String weight) {
      Typeface typeface = fonts.get(weight);
      // A miss loads the asset once; the fallback is cached too, so a missing font file is tried
      // only once per weight.
      if (typeface == null) {
         try {
            typeface = Typeface.createFromAsset(context.getAssets(),
                  "flutter_assets/assets/fonts/IRANSansXFaNum-" + weight + ".ttf");
         } catch (Exception e) {
            Log.w("AcmeCall", "font " + weight + " missing");
            // Only the exact weight "Bold" falls back to the bold default; every other weight gets
            // the regular default.
            typeface = weight.equals("Bold") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
         }

         fonts.put(weight, typeface);
      }

      return typeface;
   }

   // Turns +98/0098 prefixes into a leading 0 and groups 11-digit mobile numbers as 4-3-4.
   public final String displayNumber(String raw) {
      String digits = StringsKt.trim((CharSequence) raw).toString();
      // Example: "+989121112222" becomes "09121112222"; "00989121112222" reaches the same result
      // through the next check.
      if (StringsKt.startsWith(digits, "+98", false)) {
         digits = "0" + digits.substring(3);
      }

      if (StringsKt.startsWith(digits, "0098", false)) {
         digits = "0" + digits.substring(4);
      }

      // Grouping needs exactly 11 characters that start with 09 and are all digits; trim only
      // strips the ends, so an inner space stops the loop and leaves the number ungrouped. For
      // example, "09121112222" becomes "0912 111 2222".
      if (digits.length() == 11 && digits.startsWith("09")) {
         int index = 0;

         while(true) {
            if (index >= digits.length()) {
               digits = digits.substring(0, 4) + " " + digits.substring(4, 7) + " " + digits.substring(7);
               break;
            }

            if (!Character.isDigit(digits.charAt(index))) {
               break;
            }

            ++index;
         }
      }

      return this.faDigits(digits);
   }

   // Replaces ASCII digits with Persian (Extended Arabic-Indic) digits.
   public final String faDigits(String s) {
      StringBuilder sb = new StringBuilder(s.length());
      int i = 0;

      for(int length = s.length(); i < length; ++i) {
         char c = s.charAt(i);
         char mapped;
         // ':' follows '9', so this matches '0' to '9'; adding 1728 maps '0' (48) to U+06F0 (1776)
         // and '5' to U+06F5, and other characters pass through unchanged.
         if ('0' <= c && c < ':') {
            mapped = (char)(c + 1728);
         } else {
            mapped = c;
         }

         sb.append(mapped);
      }

      return sb.toString();
   }

   public final String kindLabel(String kind) {
      // "test" and "direct" get their own labels; any other value, including null, gets the third
      // label.
      return "test".equals(kind) ? "تماس آزمایشی" : ("direct".equals(kind) ? "تماس مستقیم" : "تماس منتقل\u200cشده از منشی");
   }
}
