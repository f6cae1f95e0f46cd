/*
 * Helpers for BigDecimal rounding, checked narrowing of long to int, and ceiling division of ints;
 * each method is static and stateless.
 */
package com.zentetix.miacore.core;

import java.math.BigDecimal;

public final class NumberUtils {  
	
    /**
     * ROUND_UP moves away from zero and ROUND_DOWN toward it, so 1.231 at two decimals gives 1.24
     * or 1.23.
     */
    public static BigDecimal round(BigDecimal d, int decimals,boolean roundUp) throws NumberFormatException{  
        return d.setScale(decimals, (roundUp) ? BigDecimal.ROUND_UP : BigDecimal.ROUND_DOWN);
    }  
    
    public static Integer safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }
    
    /**
     * Integer division truncates, then a nonzero remainder adds one: 10 and 3 give 3, remainder 1,
     * so 4.
     */
    public static int roundToNextInteger(int totalNumber,int interval) {
        
        int intTotalNumber = 0;
        Double db_totalNumber = (double)(totalNumber / interval);  
        if(!db_totalNumber.isNaN() && !db_totalNumber.isInfinite())  {
        	intTotalNumber = db_totalNumber.intValue();
        	if(totalNumber % interval != 0) { 
        		intTotalNumber++;
        	}
        }
        return intTotalNumber;
    }
    
}
