package com.zentetix.miacore.core;

/**
 * A button style read by Gson from a style setting's JSON; the field names follow its keys.
 */
public class StyleModel {
	/**
	 * Gson fills these fields by name, so renaming one breaks its link to the JSON key of the same
	 * name.
	 */
	private String first_bgcolor;
	private String selected_first_bgcolor;
	private Font font;
	private Border border;

	public String getFirstBgcolor() {
		return first_bgcolor;
	}

	public String getSelected_first_bgcolor() {
		return selected_first_bgcolor;
	}

	public Font getFont() {
		return font;
	}

	public Border getBorder() {
		return border;
	}

	public static class Font {
		private String color;

		public String getColor() {
			return color;
		}
	}

	public static class Border {
		private String radius;

		public String getRadius() {
			return radius;
		}
	}
}
