/*
 * Caches Typeface objects under lowercase names without a file extension, in one shared instance.
 * The constructor preloads the Roboto variants, FontAwesome and webfont from assets. getFont
 * checks the cache first, then font files in the PathManager fonts directory (.ttf, then .otf),
 * then assets (.ttf, then .otf). Fonts found there are cached, and misses fall back to
 * roboto-regular. checkLocalFont copies every asset font into the fonts directory when that
 * directory is missing or empty.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class FontManager {

	/**
	 * Created on the first getInstance call, and later calls return it whatever context they pass.
	 */
	private static FontManager instance;
	
	private Context context;
	private HashMap<String, Typeface> fonts;
	
	private static final String DEFAULTFONT = "roboto-regular";
	private static final String FONTSDIR = "fonts/";
	private static final String TTF = ".ttf";
	private static final String OTF = ".otf";
	private static final String EMPTY = "";

	

	static public FontManager getInstance(Context c) {
		if (instance == null) {
			instance = new FontManager(c);
		}

		return instance;
	}
	
	private FontManager(Context context) {
		// The application context is kept so the shared instance does not hold on to the Activity
		// that created it.
		this.context = context.getApplicationContext();
		fonts = new HashMap<String, Typeface>();

		// Add default fonts inside assets
		fonts.put(DEFAULTFONT, Typeface.createFromAsset(context.getAssets(),
				FONTSDIR + "Roboto-Regular.ttf"));
		fonts.put("roboto-bold", Typeface.createFromAsset(context.getAssets(),
				FONTSDIR + "Roboto-Bold.ttf"));
		fonts.put("roboto-bolditalic", Typeface.createFromAsset(
				context.getAssets(), FONTSDIR + "Roboto-BoldItalic.ttf"));
		fonts.put("roboto-italic", Typeface.createFromAsset(context.getAssets(),
				FONTSDIR + "Roboto-Italic.ttf"));

		fonts.put("fontawesome", Typeface.createFromAsset(context.getAssets(),
				FONTSDIR + "FontAwesome.otf"));
		fonts.put("webfont", Typeface.createFromAsset(context.getAssets(),
				FONTSDIR + "webfont.ttf"));
	}
	
	
	public void checkLocalFont() {
		PathManager pm = PathManager.getInstance(context);
		String fontsDirPath = pm.getFontsDir();
		File font_dir = new File(fontsDirPath);
		// listFiles returns null for a non-directory or an I/O error. The copy runs only when the
		// directory is missing, unreadable or empty, and a directory holding any file is left as
		// is.
		if (!font_dir.exists() || (font_dir.listFiles() == null) || (font_dir.listFiles().length == 0)) {
			copyFontsFromAssets();
		}	
	}
	
	private void copyFontsFromAssets() {
		try {
			String fontsDir = PathManager.getInstance(context).getFontsDir();
			byte[] buffer = new byte[1024];
			Resources res = context.getApplicationContext().getResources();
			AssetManager am = res.getAssets();
			// Each name listed under assets/fonts is written to the fonts directory under the same
			// name, overwriting any existing file. An exception stops the remaining copies and is
			// printed.
			String[] files = am.list("fonts"); // List all files inside
												// assets/fonts
			for (String file : files) {
				OutputStream appFont = FileUtils.openOutputStream((new File(
						fontsDir, file)), false);
				InputStream assetsFont = context.getAssets().open(
						FONTSDIR + file);
				int read;
				while ((read = assetsFont.read(buffer)) > 0) {
					appFont.write(buffer, 0, read);
				}
				appFont.close();
				assetsFont.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Typeface getFontFromFile(String filePath, String fileName) {
		Typeface typeface = null;
		try {
			File path = new File(filePath);
			File file = new File(path,fileName);
			// Any failure returns null, so getFont moves on to the next source.
			typeface = Typeface.createFromFile(file);
		} catch (Exception e) {

		}
		return typeface;
	}
	
	private Typeface getFontFromAssets(String fileName) {
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(context.getAssets(),
					FONTSDIR + fileName);
		} catch (Exception e) {
		}
		return typeface;
	}
	
	public Typeface getFont(String fontName) {
		// A null or empty name returns the default font.
		if (fontName == null || fontName.length() == 0) {
			return fonts.get(DEFAULTFONT);
		} else {
			// Only lowercase ".ttf"/".otf" are stripped. "Lato-Bold.ttf" becomes "Lato-Bold", is
			// cached as "lato-bold" and is searched as "Lato-Bold.ttf", then "Lato-Bold.otf".
			// "Lato-Bold.TTF" keeps its suffix.
			final String discardExt = fontName.replace(TTF, EMPTY).replace(OTF, EMPTY);

			if (fonts == null) {
				fonts = new HashMap<String, Typeface>();
			} else if (fonts.containsKey(discardExt.toLowerCase())) {
				return fonts.get(discardExt.toLowerCase());
			}
			
			Typeface typeface = null;

			// Look for ttf/otf in local folder
			typeface = getFontFromFile(PathManager.getInstance(context).getFontsDir(), discardExt + TTF);
			if (typeface == null) {
				typeface = getFontFromFile(PathManager.getInstance(context).getFontsDir(), discardExt + OTF);
			}

			// Look for ttf/otf in assets folder
			if (typeface == null) {
				typeface = getFontFromAssets(discardExt + TTF);
			} 

			if (typeface == null) {
				typeface = getFontFromAssets(discardExt + OTF);
			}

			// Or will try with default
			if (typeface == null) {
				// Misses are not cached, so the next request for the same name repeats the file
				// and asset lookups.
				return fonts.get(DEFAULTFONT);
			} else {
				
				// add into fonts hashmap
				fonts.put(discardExt.toLowerCase(), typeface);
			}

			return typeface;
		}

	}
	
}
