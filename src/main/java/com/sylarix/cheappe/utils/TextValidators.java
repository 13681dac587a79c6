package com.sylarix.cheappe.utils;

import android.widget.EditText;

/**
 * Class for text's validators
 */
public class TextValidators {

    /**
     * Indica si un EditText está vacio
     * @param et EditText
     * @return true si et está vacio
     */
    public static boolean isEmpty(EditText et){
        // Only a zero-length string counts as empty, so spaces alone are not empty.
        return (et.getText().toString().isEmpty()?true:false);
    }

}
