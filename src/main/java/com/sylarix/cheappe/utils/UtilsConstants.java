/*
 * Holds a fixed list of gas station names as a shared constant.
 */
package com.sylarix.cheappe.utils;

/**
 * Contantes de Utilidades
 */
public class UtilsConstants {
    public static final String[] GAS_STATIONS_NAMES={
            "Repsol","Campsa","Cepsa","SBC","Eroski","BP","Galp","Petronor","Shell"};
}
