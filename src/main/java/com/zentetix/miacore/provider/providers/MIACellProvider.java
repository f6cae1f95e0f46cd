/*
 * Supplies the fixed table of cell identifiers and resource ids that the Cell factory searches.
 * The table is a static map filled once when the class loads. It is passed to every instance
 * through the Provider constructor, so all instances share the same entries.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Defines dictionary mapping for MIA Cell Implementations
 */
public class MIACellProvider extends Provider {

    /**
     * Built as an anonymous HashMap subclass whose initializer block runs the puts; a repeated key
     * would silently replace the earlier value, since put overwrites.
     */
    private static HashMap<String, Integer> values =
            new HashMap<String, Integer>(){{
              // Cell.getResource returns 0 for entries mapped to 0 and also for a failed lookup,
              // so a caller cannot tell these entries from unknown keys.
              put("bloggridcell", 0);
                put("eventsgridcell", 0);
                put("mcommerceratinggridcell", 0);
                // Keys are written in lowercase; Factory lowercases the requested key and the
                // comparator ignores case, so a request for CollectionTmplV0 still finds this
                // entry.
                put("collectiontmplv0", R.layout.collectiontmplv0);
                put("collectiontmplv1", R.layout.collectiontmplv1);
                put("collectiontmplv2", R.layout.collectiontmplv2);
                put("collectiontmplv3", 0);
                put("collectiontmplv4", 0);
                put("collectiontmplv5", 0);
                put("collectiontmplv6", R.layout.collectiontmplv6);
                put("collectiontmplv7", 0);
                put("collectiontmplv8", R.layout.collectiontmplv8);
                put("collectiontmplv9", 0);
                put("collectiontmplv10", R.layout.collectiontmplv10);
                put("collectiontmplv11", 0);
                put("miatmplcovericon", R.layout.miatmplcovericon);
                put("miawindowcell", R.layout.miawindowcell);
                put("tiletmplvr0",0 );
                // A key need not match the name of the layout it points to: tiletmplvr1 resolves
                // to tile_tmpl_1. There is no tiletmplvr2 key, so that request gives 0.
                put("tiletmplvr1", R.layout.tile_tmpl_1);
                put("tiletmplvr3", R.layout.tile_tmpl_3);
                put("miaphotofeedcell", 0);
                put("miasamplefeedcell", 0);
                put("miaproductcollectioncartcelltmpl0", R.layout.miaproductcollectioncartcelltmpl0);
                put("miaproductcollectioncartcelltmpl1", R.layout.miaproductcollectioncartcelltmpl1);
                put("miaproductimagecell", 0);
                // This key ends in tmpl0, but its value is the miaratingcollectioncell layout.
                put("miaratingcollectioncelltmpl0",R.layout.miaratingcollectioncell);
                put("miacollectionimagecell", 0);
                put("miacategorycellicontemplate", R.layout.miacategorycellicontemplate);
                put("miacategorycelltemplate", R.layout.miacategorycelltemplate);
                put("collectionpricecell", 0);
                put("celltmpl5", 0);
                put("celltmplbase", R.layout.celltmplbase);
                put("celltmpldatepick0", 0);
                put("celltmplhr0", R.layout.celltmplhr0);
                put("celltmplhr1", 0);
                put("celltmplhr3", 0);
                put("celltmplhr4", R.layout.celltmplhr4);
                put("celltmplhr5", R.layout.celltmplhr5);
                put("celltmplhr6", 0);
                put("celltmplhr7", R.layout.celltmplhr7);
                put("celltmplhr8", R.layout.celltmplhr8);
                put("celltmplhr9", R.layout.celltmplhr9);
                put("celltmplhr10", 0);
                put("celltmplhr11", R.layout.celltmplhr11);
                put("celltmplsheet0", 0);
                put("celltmplsimplelist", R.layout.celltmplsimplelist);
                put("leftdatecelltmpl", R.layout.leftdatecelltmpl);
                put("miagiftdeliverycell", 0);
                put("miapoitmplcell", R.layout.miapoitmplcell);
                put("miaproductcartcelltmpl0", 0);
                put("miaratingcelltmpl1", R.layout.miaratingcelltmpl1);
                put("categorytableviewcell", 0);
                put("miabasictableviewcell", R.layout.miabasictableviewcell);
                put("tablepricecell", R.layout.tablepricecell);
                put("miainfoviewtmpl0", R.layout.miainfoviewtmpl0);
                put("miadefaulttableviewcell", R.layout.miadefaulttableviewcell);
                put("miaheropromotions", R.layout.miaheropromotions);
                put("miastandardcategory",R.layout.miastandardcategory);
                put("miacompactcategory",R.layout.miacompactcategory);
                // The underscore is part of the key; the lookup only ignores case, so
                // miacompactcategorytmpl1 would not match.
                put("miacompactcategory_tmpl1",R.layout.miacompactcategory_tmpl1);
                put("miacompactpoi",R.layout.miacompactpoi);
                put("miacompactnotification",R.layout.miacompactnotification);
                put("miaherocategory",R.layout.miaherocategory);
                put("miaheropoi",R.layout.miaheropoi);
                put("miastandardpoi",R.layout.miastandardpoi);
                put("miaratingviewcell",R.layout.miaratingviewcell);
        }};

    /**
     * Each instance wraps the same static map rather than a copy, so any change to the map would
     * show in every instance.
     */
    public MIACellProvider()
    {
        super(values);
    }
}
