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
        return et.getText().toString().isEmpty();
    }

    /**
     * Indica si o texto dun EditText é un número
     * @param et EditText
     * @return true si Float.valueOf le o texto de et
     */
    public static boolean isNumber(EditText et){
        try {
            Float.valueOf(et.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
