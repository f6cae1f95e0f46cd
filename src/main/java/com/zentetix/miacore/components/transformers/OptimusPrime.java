/*
 * Maps a template name to the transformer that adjusts views built from it, then applies that
 * transformer. Callers use the shared instance from getInstance, whose map caches one transformer
 * per distinct template string. The first call for a name creates the transformer by a
 * case-insensitive match against the known names, and later calls reuse it. Names that match
 * nothing are never cached, are matched again on each call, and leave the view untouched.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import java.util.HashMap;

public class OptimusPrime {

    /**
     * Created lazily by getInstance; the constructor is also public, and each extra instance holds
     * its own separate cache.
     */
    private static OptimusPrime instance = null;
    /**
     * Keys are the template strings exactly as passed, so CellTmplHr9 and celltmplhr9 get separate
     * entries and separate transformer objects.
     */
    private HashMap<String, BaseTransformer> transformers = null;


    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static OptimusPrime getInstance() {
        if (instance == null)
            instance = new OptimusPrime();
        return instance;
    }


    public OptimusPrime(){
        transformers = new HashMap<>();
    }


    /**
     * Lookup for the right transformer and apply it to the cell.
     * @param template A string representing the cell template module (e.g: MIACoreTmplCell)
     * @param v The cell to transform
     */
    public void transform(String template, View v){

        // A template that is already cached skips name matching, even when v is null.
        if(transformers.containsKey(template)==false){

            // A null template or view creates nothing. With a null template, the lookup below also
            // finds nothing, so the call does nothing.
            if(template != null && v != null){
                try{

                    // The first matching branch stores a new transformer; since all listed names
                    // differ, at most one branch can match.
                    if(template.equalsIgnoreCase("celltmplhr9"))
                        transformers.put(template, new CellTmplHr9());

                    else if(template.equalsIgnoreCase("miabasictableviewcell"))
                        transformers.put(template, new MIABasicTableViewCell());

                    else if(template.equalsIgnoreCase("collectiontmplv0"))
                        transformers.put(template, new CollectionTmplV0());

                    else if(template.equalsIgnoreCase("collectiontmplv2"))
                        transformers.put(template, new CollectionTmplV2());

                    else if(template.equalsIgnoreCase("collectiontmplv8"))
                        transformers.put(template, new CollectionTmplV8());

                    else if(template.equalsIgnoreCase("collectiontmplv10"))
                        transformers.put(template, new CollectionTmplV10());

                    else if(template.equalsIgnoreCase("miapoitmplcell"))
                        transformers.put(template, new MIAPoiTmplCell());

                    else if(template.equalsIgnoreCase("formtmplsquaretextfield"))
                        transformers.put(template, new FormTmplSquareTextField());

                    else if(template.equalsIgnoreCase("formtmpltextfield"))
                        transformers.put(template, new FormTmplTextField());

                    else if(template.equalsIgnoreCase("miaproductcollectioncartcelltmpl0"))
                        transformers.put(template, new MIAProductCollectionCartCellTmpl0());

                    else if(template.equalsIgnoreCase("miaproductcollectioncartcelltmpl1"))
                        transformers.put(template, new MIAProductCollectionCartCellTmpl1());

                    else if(template.equalsIgnoreCase("miainfoviewtmpl0"))
                        transformers.put(template, new MIAInfoViewTmpl0());

                    else if(template.equalsIgnoreCase("miadefaulttableviewcell"))
                        transformers.put(template, new MIADefaultTableViewCell());

                    else if(template.equalsIgnoreCase("miaheropromotions"))
                        transformers.put(template, new MIAHeroPromotions());

                    else if(template.equalsIgnoreCase("miaheropoi"))
                        transformers.put(template, new MIAHeroPOI());
                    else if(template.equalsIgnoreCase("miacompactnotification"))
                        transformers.put(template, new MIACompactNotification());
                    else if(template.equalsIgnoreCase("miaratingviewcell"))
                        transformers.put(template, new MIARatingViewCell());
                }catch(Exception e){
                    // An exception from a constructor is printed and swallowed, leaving the
                    // template uncached so the next call tries again.
                    e.printStackTrace();
                }
            }
        }

        if(transformers.containsKey(template)){
            // Runs for every call with a known template, whether stored just now or earlier; for a
            // template cached before, v may be null here.
            transformers.get(template).transform(v);
        }
    }


}
