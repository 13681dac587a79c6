/*
 * Immutable message that pairs a type code with a value already turned into text; TripLog posts
 * these on the application bus, and listeners use the code to tell which reading arrived.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar.data;

public class DataBus {
    /**
     * Listeners compare getTipo() with these codes; STATUS is numbered apart from the reading
     * codes.
     */
    public static final int VELOCIDADE = 0;
    public static final int VELOCIDADE_MEDIA= 1;
    public static final int RPM = 2;
    public static final int LITERS = 3;
    public static final int DISTANCIA_RECORRIDA = 4;
    public static final int LITROS_CONSUMIDOS = 5;
    public static final int TEMPO_TRANSCURRIDO = 6;

    public static final int STATUS = 99;


    private int tipo;
    /**
     * Text form of the value, for example String.valueOf of a speed.
     */
    private String data;

    public DataBus(int tipo, String mensaje) {
        this.tipo = tipo;
        this.data = mensaje;
    }

    public int getTipo() {
        return tipo;
    }

    public String getData() {
        return data;
    }

}
