/*
 * Holds a native game ad's display attributes as strings with preset defaults and builds a Gson
 * JsonObject from them. toJson first runs sizeCheck, which clamps the size fields in a chain, and
 * then writes each field under a snake_case key. The error text is kept apart and is never written
 * to the JSON.
 */
package com.ixtenix.ads.nativeads;

import com.ixtenix.funnetworks.util.Logger;
import com.google.gson.JsonObject;

public class GameAdsInfo {

  private static final String TAG = Logger.createTag(GameAdsInfo.class);

  private String error = "";
  public String id = "";
  public String type = "";
  /**
   * Sizes are kept as decimal strings; sizeCheck parses them with Integer.valueOf, so non-numeric
   * values stop the clamping.
   */
  public String width = "800";
  public String height = "160";
  public String iconUrl    = "";
  public String iconWidth  = "100";
  public String logoUrl = "";
  public String backgroundUrl = "";
  public String btnText = "";
  public String btnTextSize = "30";
  public String btnTextColor = "#FFFFFF";
  public String title = "";
  public String titleColor = "#2F2F2F";
  public String titleSize = "42";
  public String desc = "";
  public String descColor = "#8F8F8F";
  public String descSize = "36";

  public GameAdsInfo() { }

  /**
   * Only the error is set; all display fields keep their defaults.
   */
  public GameAdsInfo(String error) {
    this.error = error;
  }

  public String getError() {
    return error;
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    // sizeCheck rewrites the fields themselves, so toJson changes this object; running it again
    // yields the same output.
    sizeCheck();
    json.addProperty("placeholder_id",   this.id);
    json.addProperty("type",             this.type);
    json.addProperty("width",            this.width);
    json.addProperty("height",           this.height);
    json.addProperty("icon_url",         this.iconUrl);
    json.addProperty("logo_url",         this.logoUrl);
    json.addProperty("background_url",   this.backgroundUrl);
    json.addProperty("btn_text",         this.btnText);
    json.addProperty("btn_text_size",    this.btnTextSize);
    json.addProperty("btn_text_color",   this.btnTextColor);
    json.addProperty("title",            this.title);
    json.addProperty("title_color",      this.titleColor);
    json.addProperty("title_size",       this.titleSize);
    json.addProperty("desc",             this.desc);
    json.addProperty("desc_color",       this.descColor);
    json.addProperty("desc_size",        this.descSize);
    json.addProperty("icon_width",       this.iconWidth);

    return json;
  }

  /**
   * Clamps each size to the one before it: iconWidth to height, titleSize to iconWidth, descSize
   * to titleSize, and btnTextSize to descSize. With the defaults nothing changes (100≤160, 42≤100,
   * 36≤42, 30≤36). With height "40", iconWidth and titleSize become "40", while descSize 36 and
   * btnTextSize 30 stay.
   */
  private void sizeCheck() {
    try {
      if (Integer.valueOf(this.iconWidth) > Integer.valueOf(this.height))
        this.iconWidth = this.height;

      if (Integer.valueOf(this.titleSize) > Integer.valueOf(this.iconWidth))
        this.titleSize = this.iconWidth;

      if (Integer.valueOf(this.descSize) > Integer.valueOf(this.titleSize))
        this.descSize = this.titleSize;

      if (Integer.valueOf(this.btnTextSize) > Integer.valueOf(this.descSize))
        this.btnTextSize = this.descSize;

    } catch (NumberFormatException ex){
      // A bad number ends the chain at that step; clamps already applied are kept and later ones
      // are skipped.
      Logger.error(TAG,"Exception throw in Size Check: %s", ex);
    }
  }
}
