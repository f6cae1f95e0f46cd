package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Header & Footer Provider della libreria di base. Associa ad ogni chiave
 * stringa la risorsa di layout di header e footer.
 */
public class MIAHeaderFooterProvider extends Provider
{
	//Stringa ID, Risorsa
	private static HashMap<String, Integer> hf_map = new HashMap<String, Integer>(){		{
			// This key maps to 0 instead of a layout id. Code reading the map has to treat 0 as
			// "no layout" and must not inflate it.
			put("textcollectionsupplementaryview", 0);
			put("headertmpl0", R.layout.headertmpl0);
			put("headertmpl1", R.layout.headertmpl1);
			put("headertmplhr0", R.layout.headertmplhr0);
			put("load_more_footer", R.layout.load_more_footer);
			put("headercontestview", R.layout.headercontestview);
			// The values are R.layout ids, so each key needs a matching layout file in the library
			// resources.
			put("miaheaderloyaltytmpl0", R.layout.miaheaderloyaltytmpl0);

		}};

		/**
		 * The map is static and is handed to the superclass, so all instances share one table.
		 */
		public MIAHeaderFooterProvider() {
			
			super(hf_map);
		}
}
