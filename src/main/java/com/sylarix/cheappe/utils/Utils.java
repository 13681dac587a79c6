package com.sylarix.cheappe.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;

import com.sylarix.cheappe.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Calendar;
import java.util.Date;

/**
 * Utils
 */
public class Utils {
    /**
     * Método que genera la imagen de un código de barras (EAN13 o Code128)
     *
     * @param number    : Número
     * @param width     : Ancho
     * @param height    : Alto
     * @param colorBackground   : Color de fondo
     *
     * @return Drawable
     * @throws WriterException
     */
    public static Drawable getBarcode(String number, int width, int height, String colorBackground, Context context) throws WriterException {
        // Digits pass through Uri.encode unchanged, so for numeric input the EAN-13 check sees the
        // same text that gets encoded.
        String numero=Uri.encode(number,"utf-8");
        BitMatrix bm;
        if (isEAN13(numero)){
            //Es un EAN13
            EAN13Writer wr = new EAN13Writer();
            // The raw number, not the encoded one, is what gets drawn.
            bm = wr.encode(number, BarcodeFormat.EAN_13, width, height);

        } else {
            //Si no es un EAN13, Code128
            MultiFormatWriter wr = new MultiFormatWriter();
            // Any input that fails the EAN-13 check, including wrong length, is drawn as Code 128.
            bm = wr.encode(number, BarcodeFormat.CODE_128, width, height);
        }

        // parseColor takes strings such as "#RRGGBB" and throws IllegalArgumentException on
        // unknown formats.
        int color=Color.parseColor(colorBackground);

        // RGB_565 has no alpha channel, so the background colour is always opaque.
        Bitmap bmp = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), Bitmap.Config.RGB_565);

        for (int x=0;x< bm.getWidth();x++){
            for (int y=0;y< bm.getHeight();y++){
                // Set modules are drawn black and all others get the background colour.
                bmp.setPixel(x,y,(bm.get(x,y)?Color.BLACK:color));
            }
        }

        return new BitmapDrawable(context.getResources(),bmp);
    }

    /**
     * Método para identificar un EAN13 válido
     *
     * @param number: código de EAN13
     * @return true: es un EAN13
     *          false: no es un EAN13
     */
    public static boolean isEAN13(String number) {
        // Thirteen digits, of which the last is the check digit.
        if (number.matches("[0-9]{13}")){
            //Cálculo del Check Digit
            int dc=Integer.valueOf(number.charAt(12))-48;
            int suma1=Integer.valueOf(number.charAt(0))+Integer.valueOf(number.charAt(2))+
                    Integer.valueOf(number.charAt(4))+Integer.valueOf(number.charAt(6))+
                    Integer.valueOf(number.charAt(8))+Integer.valueOf(number.charAt(10));

            int suma2=Integer.valueOf(number.charAt(1))+Integer.valueOf(number.charAt(3))+
                    Integer.valueOf(number.charAt(5))+Integer.valueOf(number.charAt(7))+
                    Integer.valueOf(number.charAt(9))+Integer.valueOf(number.charAt(11));

            // Each sum adds six code points, so 48*6 removes the '0' offsets at once.
            suma1-=(48*6);
            // Digits at odd indexes carry weight 3. For 4006381333931, even indexes give 20 and
            // odd indexes give 23*3=69, so the sum is 89.
            suma2=(suma2-(48*6))*3;
            int suma=suma1+suma2;
            int modulo=suma%10;
            int dc_aux = 0;
            // With a sum of 89 the remainder is 9 and the check digit is 10-9=1, which matches the
            // last digit. A remainder of 0 gives check digit 0, not 10.
            if(modulo==0){
                dc_aux=modulo;
            } else {
                dc_aux=10-modulo;
            }

            if (dc==dc_aux){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Método para devolver el mes correspondiente en texto
     *
     * @param month : Mes del año (1-12)
     * @param context
     * @return mes del año correspondiente en texto
     */
    public static String getMonth(Integer month, Context context){
        // Values outside 1-12 return this empty string.
        String monthtxt = "";
        // A null month unboxes here and throws NullPointerException.
        switch (month) {
            case 1:
                monthtxt = context.getResources().getString(R.string.month1);
                break;
            case 2:
                monthtxt = context.getResources().getString(R.string.month2);
                break;
            case 3:
                monthtxt = context.getResources().getString(R.string.month3);
                break;
            case 4:
                monthtxt = context.getResources().getString(R.string.month4);
                break;
            case 5:
                monthtxt = context.getResources().getString(R.string.month5);
                break;
            case 6:
                monthtxt = context.getResources().getString(R.string.month6);
                break;
            case 7:
                monthtxt = context.getResources().getString(R.string.month7);
                break;
            case 8:
                monthtxt = context.getResources().getString(R.string.month8);
                break;
            case 9:
                monthtxt = context.getResources().getString(R.string.month9);
                break;
            case 10:
                monthtxt = context.getResources().getString(R.string.month10);
                break;
            case 11:
                monthtxt = context.getResources().getString(R.string.month11);
                break;
            case 12:
                monthtxt = context.getResources().getString(R.string.month12);
                break;
        }
        return monthtxt;
    }

    /**
     * Convert dp to pixels
     *
     * @param dp : Dp to convert
     * @param context : Context
     * @return the number of pixels that corresponds to the specified number of dp.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where 1dp equals 1px; 10dp at 480 dpi gives 30px.
        float px = dp * (metrics.densityDpi / 160f);
        // The cast truncates, so 10.9px becomes 10.
        return (int) px;
    }

    /**
     * Parse date to text
     *
     * @param date : Date
     * @param context : Context
     * @return text : date text
     */
    public static String dateToText(Date date,Context context){
        String text="";
        Date hoxe=new Date();
        Calendar calendar=Calendar.getInstance();
        Calendar cal2;
        calendar.setTime(hoxe);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        // Only an exact millisecond match with this computed midnight gives the "today" text; any
        // other instant, even later the same day, falls through to the date text.
        if (calendar.getTime().getTime()==date.getTime()){
            text=context.getResources().getString(R.string.today);
        } else {
            cal2=Calendar.getInstance();
            cal2.setTime(date);
            // Calendar.MONTH is zero-based here, unlike the 1-12 input of getMonth, hence case 0
            // maps to month1.
            switch (cal2.get(Calendar.MONTH)){
                case 0:
                    //Enero
                    text+=context.getResources().getString(R.string.month1);
                    break;
                case 1:
                    //Febrero
                    text+=context.getResources().getString(R.string.month2);
                    break;
                case 2:
                    //Marzo
                    text+=context.getResources().getString(R.string.month3);
                    break;
                case 3:
                    //Abril
                    text+=context.getResources().getString(R.string.month4);
                    break;
                case 4:
                    //Maio
                    text+=context.getResources().getString(R.string.month5);
                    break;
                case 5:
                    //Xuño
                    text+=context.getResources().getString(R.string.month6);
                    break;
                case 6:
                    //Xullo
                    text+=context.getResources().getString(R.string.month7);
                    break;
                case 7:
                    //Agosto
                    text+=context.getResources().getString(R.string.month8);
                    break;
                case 8:
                    //Setembro
                    text+=context.getResources().getString(R.string.month9);
                    break;
                case 9:
                    //Outubro
                    text+=context.getResources().getString(R.string.month10);
                    break;
                case 10:
                    //Novembro
                    text+=context.getResources().getString(R.string.month11);
                    break;
                case 11:
                    //Decembro
                    text+=context.getResources().getString(R.string.month12);
                    break;
            }
            // The result reads as month name, a space, the day, then " ," and the year.
            text+=" "+cal2.get(Calendar.DAY_OF_MONTH)+" ,"+cal2.get(Calendar.YEAR);
        }
        return text;
    }

    /**
     * Método que te devuelve en formato texto una hora (hh:mm)
     *
     * @param d : Date
     * @return String : texto correspondiente a la hora
     */
    public static String getHour(Date d){
        Calendar cal=Calendar.getInstance();
        cal.setTime(d);
        int h=cal.get(Calendar.HOUR_OF_DAY);
        int m=cal.get(Calendar.MINUTE);
        String ht=String.valueOf(h);
        String mt=String.valueOf(m);
        // Both parts are zero-padded to two digits in 24-hour form, e.g. 9:05 becomes "09:05".
        if (h<10){
            ht="0"+ht;
        }
        if (m<10){
            mt="0"+mt;
        }
        return ht+":"+mt;
    }

    /**
     * Devuelve el AutoCompleteAdapter
     *
     * @param cxt : Context
     * @param data : Data
     * @return : AutoCompleteAdapter
     */
    public static ArrayAdapter<String> getAutocompleteAdapter(Context cxt, String[] data){
        return new ArrayAdapter<String>(cxt, android.R.layout.simple_dropdown_item_1line,data);
    }

    public static Drawable parseFileToDrawable(Context cxt,byte[] data){
        // The whole array is decoded as one image.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        return new BitmapDrawable(cxt.getResources(),bmp);
    }

}
