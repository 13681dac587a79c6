package com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth;

public class ObdUtils {
    public final static String VELOCIDADE = "010D";

    public final static String RPM = "010C";

    public final static String MAF = "0110";

    public final static String TEMPO_TRANSCORRIDO = "011F";

    public final static String VELOCIDADE_RETURN = "41 0D";

    public final static String RPM_RETURN = "41 0C";

    public final static String MAF_RETURN = "41 10";

    public final static String TEMPO_TRANSCORRIDO_RETURN = "41 1F";


    //For parsing data sent into Integer.
    public static Integer senCalculos(String dato) {
        String velocidade = dato.substring(6, 8);
        Integer iVelocidad = null;
        try {
            iVelocidad = Integer.parseInt(velocidade, 16);
        } catch (NumberFormatException nfe) {
        }
        return iVelocidad;
    }

    //For parsing data sent into Integer with 2 bytes.
    public static Integer calculoDousBytes1(String dato) {
        String a = dato.substring(6, 8);
        String b = dato.substring(9, 11);
        Integer iTotal = null;
        try {
            int ia = Integer.parseInt(a, 16);
            int ib = Integer.parseInt(b, 16);
            iTotal = ((ia * 256) + ib) / 4;
        } catch (NumberFormatException nfe) {
        }
        return iTotal;
    }

    //For parsing data sent into Integer with 2 bytes.
    public static Integer calculoDousBytes2(String dato) {
        String a = dato.substring(6, 8);
        String b = dato.substring(9, 11);
        Integer iTotal = null;
        try {
            int ia = Integer.parseInt(a, 16);
            int ib = Integer.parseInt(b, 16);
            iTotal = ((ia * 256) + ib) / 100;
        } catch (NumberFormatException nfe) {
        }
        return iTotal;
    }

    //For parsing data sent into Integer with 2 bytes.
    public static Integer calculoDousBytes3(String dato) {
        String a = dato.substring(6, 8);
        String b = dato.substring(9, 11);
        Integer iTotal = null;
        try {
            int ia = Integer.parseInt(a, 16);
            int ib = Integer.parseInt(b, 16);
            iTotal = ((ia * 256) + ib);
        } catch (NumberFormatException nfe) {
        }
        return iTotal;
    }

    //For calculate the instant consumption, taking into acount speed and MAF,
    //The MAF is measured in g/s, and it express the mass flow of air.
    //Miles per gallon are 7.107 * km/h / (g/s), and litres per 100 km are 235.21 / mpg, so 90 km/h
    //at 10 g/s give 3.68. Standing still gives 0, as with no air flow.
    public static Double calculoConsumo(Integer velocidade, Integer maf) {
        Double consumo;
        if (maf == 0 || velocidade == 0) return 0.0;
        consumo = (7.107 * velocidade) / (double) maf;
        consumo = 235.21 / consumo;

        return consumo;
    }

    //For calculating the new average of on consumption, speed, etc...
    public static Double novaMedia(Double mediaAnterior, Integer actual, Integer items) {
        Double aux1 = (items * mediaAnterior) / (items + 1.0);//.0 for ensure it don't multiply two integers and later convert it to double
        Double aux2 = (actual / (double) (items + 1));
        return aux1 + aux2;
    }

    //For calculating the new average of on consumption, speed, etc...
    public static Double novaMedia(Double mediaAnterior, Double actual, Integer items) {
        Double aux1 = (items * mediaAnterior) / (items + 1.0);//.0 for ensure it don't multiply two integers and later convert it to double
        Double aux2 = (actual / (double) (items + 1));
        return aux1 + aux2;
    }

    //Con esta función calculamos el recorrido a partir de la velocidad media y el tempo entre
    //cada muestreo de datos.
    public static Double calculoRecorrido(Double velocidade, Integer tempo){
        return (velocidade * ((double) tempo)) / 3600;
    }

    //Consumo lo usamos por 100km
    public static Double calculoLitrosConsumidos(Double consumoMedio, Double kmTotales){
        return (consumoMedio * kmTotales)/100;
    }
}
