/*
 * Draws a stroked arc that starts at the top of the view and sweeps clockwise through a share of a
 * full circle given as a whole-number percentage. Both constructors set the colour and stroke
 * width before init builds the Paint. setPorcentage stores a new value, rebuilds the paint and
 * asks for a redraw, and onDraw turns the percentage into degrees.
 */
package com.sylarix.cheappe.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.utils.Utils;

public class PorcentageCircunference extends View {
    private int color;
    private int porcentage;

    private Paint p;
    private RectF rectF;
    private int paddingStroke;


    public PorcentageCircunference(Context context, int color, int porcentage){
        super(context);

        this.color = color;
        this.porcentage = porcentage;

        paddingStroke = Utils.convertDpToPixel(6, getContext());
        init();
    }

    public PorcentageCircunference(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SmartTank,0, 0);
        // The stroke width in dp comes from index 0 of the styled attributes, or 6 when it is not
        // set.
        int aux = a.getInt(0, 6);
        paddingStroke = Utils.convertDpToPixel(aux, getContext());
        color = a.getColor(1, ContextCompat.getColor(context, R.color.barraTema));
        porcentage = 0;

        a.recycle();
        init();
    }

    public void setPorcentage(int porcentage){
        this.porcentage = porcentage;
        init();
        invalidate();
    }

    private void init(){
        p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(paddingStroke);

        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Each side is inset by the stroke width, so the stroke, which is centred on the oval's
        // edge, stays inside the view.
        rectF.set(0 + paddingStroke, 0 + paddingStroke, getWidth() - paddingStroke, getHeight() - paddingStroke);
        // Integer maths truncates, so 25 gives 90 degrees and 33 gives 11880 / 100 = 118.
        int angulo = porcentage * 360 / 100;
        // A start angle of 270 is the top of the oval, and a positive sweep runs clockwise.
        canvas.drawArc (rectF, 270, angulo, false, p);
    }
}
