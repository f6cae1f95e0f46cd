/*
 * Holds the visual settings of a custom button as raw strings: icon glyph, icon font, icon border
 * and background, label font, button border, and normal and selected background colors.
 * applyValues reads them from a nested style map. It parses each sub-object with StyleJSONParser
 * and each color list with JSONParser, and sets only the fields whose keys are present. overwrite
 * merges another style, or a map, onto this one field by field, so a base style can be layered
 * with partial overrides. A null field means "not set" everywhere in this class.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;

import org.json.JSONArray;

public class CustomButtonStyle {

	private String iconChar;

	private String iconFontFamily;
	private String iconFontSize;
	private String iconFontColor;

	private String iconBorderWidth;
	private String iconBorderRadius;
	private String iconBorderColor;

	/**
	 * Icon background colors, one string per entry of the source JSON array; overwrite copies this
	 * field only when it holds exactly two entries.
	 */
	private String[] iconBackgroundColor;

	private String fontFamily;
	private String fontSize;
	private String fontColor;

	private String borderWidth;
	private String borderRadius;
	private String borderColor;

	/**
	 * Colors for the selected state and the normal state; like the icon colors, these pass through
	 * overwrite only as two-entry arrays.
	 */
	private String[] selectedBackgroundColor;
	private String[] backgroundColor;

	// >> LIFECYCLE
	
	public CustomButtonStyle() {
		// Starts with every field null, so applyValues and overwrite can tell unset values from
		// set ones.
		this.resetValues();
	}
	
	// >> PUBLIC
	
	public void resetValues() {
		// Clears all sixteen fields back to null, so a reused instance forgets earlier applyValues
		// or overwrite calls.
		this.iconChar = null;

		this.iconFontFamily = null;
		this.iconFontSize = null;
		this.iconFontColor = null;

		this.iconBackgroundColor = null;

		this.iconBorderWidth = null;
		this.iconBorderRadius = null;
		this.iconBorderColor = null;

		this.fontFamily = null;
		this.fontSize = null;
		this.fontColor = null;

		this.borderWidth = null;
		this.borderRadius = null;
		this.borderColor = null;

		this.selectedBackgroundColor = null;
		this.backgroundColor = null;
	}
	
	/**
	 * Merges values from the map into this instance. A missing key or nested key leaves the
	 * current field untouched, so a second call layers its map over the first. A null map changes
	 * nothing.
	 */
	public void applyValues(HashMap style) {
		if (style != null) {
			if (style.get("icon") != null) {
				// Each nested value is turned into text with toString and handed to
				// StyleJSONParser; a null result skips the whole icon block, including char, font,
				// bgcolor and border.
				HashMap icon = StyleJSONParser.getStyleMapFromString(style.get("icon").toString());
				if (icon != null) {
					if (icon.get("char") != null)
						this.iconChar = icon.get("char").toString();
					if (icon.get("font") != null) {
						HashMap iconFont = StyleJSONParser.getStyleMapFromString(icon.get("font").toString());
						if (iconFont != null) {
							if (iconFont.get("family") != null)
								this.iconFontFamily = iconFont.get("family").toString();
							if (iconFont.get("size") != null)
								this.iconFontSize = iconFont.get("size").toString();
							if (iconFont.get("color") != null)
								this.iconFontColor = iconFont.get("color").toString();
						}
					}
					if (icon.get("bgcolor") != null) {
						// Color lists are parsed as a JSONArray; a null parse result leaves the
						// previous array in place.
						JSONArray bgcolor = (JSONArray) JSONParser.getInstance().parse(icon.get("bgcolor").toString(), JSONArray.class);
						if (bgcolor != null) {
							// The new array replaces the field before the loop runs, so if reading
							// an element throws, the catch sets the field to null, and any earlier
							// value is lost as well.
							try {
								this.iconBackgroundColor = new String[bgcolor.length()];
								for (int i = 0; i < bgcolor.length(); i++) {
									this.iconBackgroundColor[i] = bgcolor.get(i).toString();
								}
							} catch (Exception e) {
								this.iconBackgroundColor = null;
							}
						}
					}
					if (icon.get("border") != null) {
						HashMap iconBorder = StyleJSONParser.getStyleMapFromString(icon.get("border").toString());
						if (iconBorder != null) {
							if (iconBorder.get("width") != null)
								this.iconBorderWidth = iconBorder.get("width").toString();
							if (iconBorder.get("radius") != null)
								this.iconBorderRadius = iconBorder.get("radius").toString();
							if (iconBorder.get("color") != null)
								this.iconBorderColor = iconBorder.get("color").toString();
						}
					}
				}
			}
			// The label font uses the same family, size and color sub-keys as the icon font, but
			// fills the button-level fields.
			if (style.get("font") != null) {
				HashMap font = StyleJSONParser.getStyleMapFromString(style.get("font").toString());
				if (font != null) {
					if (font.get("family") != null)
						this.fontFamily = font.get("family").toString();
					if (font.get("size") != null)
						this.fontSize = font.get("size").toString();
					if (font.get("color") != null)
						this.fontColor = font.get("color").toString();
				}
			}
			if (style.get("border") != null) {
				HashMap border = StyleJSONParser.getStyleMapFromString(style.get("border").toString());
				if (border != null) {
					if (border.get("width") != null)
						this.borderWidth = border.get("width").toString();
					if (border.get("radius") != null)
						this.borderRadius = border.get("radius").toString();
					if (border.get("color") != null)
						this.borderColor = border.get("color").toString();
				}
			}
			if (style.get("selected_bgcolor") != null) {
				// Arrays stored here keep whatever length the JSON had, for example three entries;
				// only overwrite filters them down to two-entry arrays.
				JSONArray selected_bgcolor = (JSONArray) JSONParser.getInstance().parse(style.get("selected_bgcolor").toString(), JSONArray.class);
				if (selected_bgcolor != null) {
					try {
						this.selectedBackgroundColor = new String[selected_bgcolor.length()];
						for (int i = 0; i < selected_bgcolor.length(); i++) {
							this.selectedBackgroundColor[i] = selected_bgcolor.get(i).toString();
						}
					} catch (Exception e) {
						this.selectedBackgroundColor = null;
					}
				}
			}
			if (style.get("bgcolor") != null) {
				JSONArray bgcolor = (JSONArray) JSONParser.getInstance().parse(style.get("bgcolor").toString(), JSONArray.class);
				if (bgcolor != null) {
					try {
						this.backgroundColor = new String[bgcolor.length()];
						for (int i = 0; i < bgcolor.length(); i++) {
							this.backgroundColor[i] = bgcolor.get(i).toString();
						}
					} catch (Exception e) {
						this.backgroundColor = null;
					}
				}
			}
		}
	}
	
	/**
	 * Writes every field to the debug log channel, one line each, showing null for unset values.
	 */
	public void print() {
		Logger.onChannel(Channel.DEBUG,"# PRINTING OUT CUSTOM-BUTTON-STYLE");

		Logger.onChannel(Channel.DEBUG,"# iconChar                : " + this.iconChar);

		Logger.onChannel(Channel.DEBUG,"# iconFontFamily          : " + this.iconFontFamily);
		Logger.onChannel(Channel.DEBUG,"# iconFontSize            : " + this.iconFontSize);
		Logger.onChannel(Channel.DEBUG,"# iconFontColor           : " + this.iconFontColor);

		Logger.onChannel(Channel.DEBUG,"# iconBackgroundColor     : " + this.iconBackgroundColor);

		Logger.onChannel(Channel.DEBUG,"# iconBorderWidth         : " + this.iconBorderWidth);
		Logger.onChannel(Channel.DEBUG,"# iconBorderRadius        : " + this.iconBorderRadius);
		Logger.onChannel(Channel.DEBUG,"# iconBorderColor         : " + this.iconBorderColor);

		Logger.onChannel(Channel.DEBUG,"# fontFamily              : " + this.fontFamily);
		Logger.onChannel(Channel.DEBUG,"# fontSize                : " + this.fontSize);
		Logger.onChannel(Channel.DEBUG,"# fontColor               : " + this.fontColor);

		Logger.onChannel(Channel.DEBUG,"# borderWidth             : " + this.borderWidth);
		Logger.onChannel(Channel.DEBUG,"# borderRadius            : " + this.borderRadius);
		Logger.onChannel(Channel.DEBUG,"# borderColor             : " + this.borderColor);

		Logger.onChannel(Channel.DEBUG,"# selectedBackgroundColor : " + this.selectedBackgroundColor);
		Logger.onChannel(Channel.DEBUG,"# backgroundColor         : " + this.backgroundColor);
	}
	
	/**
	 * Parses the map into a fresh, all-null style first, so only keys present in the map become
	 * non-null and then win in the field-by-field merge.
	 */
	public void overwrite(HashMap style) {
		CustomButtonStyle overwriting = new CustomButtonStyle();
		overwriting.applyValues(style);
		this.overwrite(overwriting);
	}

	/**
	 * Copies each non-null field of the other style onto this one; null fields in the source keep
	 * this instance's value, and a null source changes nothing. Strings and arrays are assigned by
	 * reference, so both instances then share the same array objects.
	 */
	public void overwrite(CustomButtonStyle customButtonStyle) {
		if (customButtonStyle != null) {
			if (customButtonStyle.getIconChar() != null)
				this.iconChar = customButtonStyle.getIconChar();

			if (customButtonStyle.getIconFontFamily() != null)
				this.iconFontFamily = customButtonStyle.getIconFontFamily();
			if (customButtonStyle.getIconFontSize() != null)
				this.iconFontSize = customButtonStyle.getIconFontSize();
			if (customButtonStyle.getIconFontColor() != null)
				this.iconFontColor = customButtonStyle.getIconFontColor();

			// A color array is taken only when it has exactly two entries; for example, a
			// one-entry or three-entry array produced by applyValues is ignored and the current
			// colors stay.
			if (customButtonStyle.getIconBackgroundColor() != null && customButtonStyle.getIconBackgroundColor().length == 2)
				this.iconBackgroundColor = customButtonStyle.getIconBackgroundColor();

			if (customButtonStyle.getIconBorderColor() != null)
				this.iconBorderColor = customButtonStyle.getIconBorderColor();
			if (customButtonStyle.getIconBorderRadius() != null)
				this.iconBorderRadius = customButtonStyle.getIconBorderRadius();
			if (customButtonStyle.getIconBorderWidth() != null)
				this.iconBorderWidth = customButtonStyle.getIconBorderWidth();

			if (customButtonStyle.getFontFamily() != null)
				this.fontFamily = customButtonStyle.getFontFamily();
			if (customButtonStyle.getFontSize() != null)
				this.fontSize = customButtonStyle.getFontSize();
			if (customButtonStyle.getFontColor() != null)
				this.fontColor = customButtonStyle.getFontColor();

			if (customButtonStyle.getBorderWidth() != null)
				this.borderWidth = customButtonStyle.getBorderWidth();
			if (customButtonStyle.getBorderRadius() != null)
				this.borderRadius = customButtonStyle.getBorderRadius();
			if (customButtonStyle.getBorderColor() != null)
				this.borderColor = customButtonStyle.getBorderColor();

			if (customButtonStyle.getSelectedBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor().length == 2)
				this.selectedBackgroundColor = customButtonStyle.getSelectedBackgroundColor();
			if (customButtonStyle.getBackgroundColor() != null && customButtonStyle.getBackgroundColor().length == 2)
				this.backgroundColor = customButtonStyle.getBackgroundColor();
		}
	}

	// >> GETTER & SETTER
	
	public String getIconChar() {
		return iconChar;
	}

	public void setIconChar(String iconChar) {
		this.iconChar = iconChar;
	}

	public String getIconFontFamily() {
		return iconFontFamily;
	}

	public void setIconFontFamily(String iconFontFamily) {
		this.iconFontFamily = iconFontFamily;
	}

	public String getIconFontSize() {
		return iconFontSize;
	}

	public void setIconFontSize(String iconFontSize) {
		this.iconFontSize = iconFontSize;
	}

	public String getIconFontColor() {
		return iconFontColor;
	}

	public void setIconFontColor(String iconFontColor) {
		this.iconFontColor = iconFontColor;
	}

	public String[] getIconBackgroundColor() {
		// Returns the internal array itself, so a caller that changes its entries also changes
		// this style.
		return iconBackgroundColor;
	}

	public void setIconBackgroundColor(String[] iconBackgroundColor) {
		this.iconBackgroundColor = iconBackgroundColor;
	}

	public String getIconBorderWidth() {
		return iconBorderWidth;
	}

	public void setIconBorderWidth(String iconBorderWidth) {
		this.iconBorderWidth = iconBorderWidth;
	}

	public String getIconBorderRadius() {
		return iconBorderRadius;
	}

	public void setIconBorderRadius(String iconBorderRadius) {
		this.iconBorderRadius = iconBorderRadius;
	}

	public String getIconBorderColor() {
		return iconBorderColor;
	}

	public void setIconBorderColor(String iconBorderColor) {
		this.iconBorderColor = iconBorderColor;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(String borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getBorderRadius() {
		return borderRadius;
	}

	public void setBorderRadius(String borderRadius) {
		this.borderRadius = borderRadius;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String[] getSelectedBackgroundColor() {
		return selectedBackgroundColor;
	}

	public void setSelectedBackgroundColor(String[] selectedBackgroundColor) {
		this.selectedBackgroundColor = selectedBackgroundColor;
	}

	public String[] getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String[] backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
